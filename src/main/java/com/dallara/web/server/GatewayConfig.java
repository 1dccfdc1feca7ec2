package com.dallara.web.server;

/**
 * The gateway settings read from gateway.properties
 */
public class GatewayConfig {

    private final String domainName;

    public GatewayConfig(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }
}
