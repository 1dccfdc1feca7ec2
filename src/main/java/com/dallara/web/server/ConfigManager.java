/*
 * Loads gateway.properties from the root of the class path once, in the constructor, into a
 * GatewayConfig that getGatewayConfig then returns on every call.
 */
package com.dallara.web.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the gateway settings from gateway.properties on the class path
 */
public class ConfigManager {

    private static final Log log = LogFactory.getLog(ConfigManager.class);

    private final GatewayConfig gatewayConfig;

    public ConfigManager() {
        Properties properties = new Properties();
        try (InputStream in = ConfigManager.class.getResourceAsStream("/gateway.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so whatever creates this object fails at once.
            throw new UncheckedIOException("Unable to read gateway.properties", e);
        }
        // A missing domainName key leaves the domain null, with no error raised here.
        gatewayConfig = new GatewayConfig(properties.getProperty("domainName"));
        log.info("Gateway domain: " + gatewayConfig.getDomainName());
    }

    public GatewayConfig getGatewayConfig() {
        return gatewayConfig;
    }
}
