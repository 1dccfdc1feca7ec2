package com.dallara.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web API once per JVM in Jetty, on the real web.xml, and calls it over HTTP as one client that keeps
 * its session cookie
 */
public class WebApi {

    private static final ObjectMapper mapper = new ObjectMapper();

    private static URI base;

    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private static synchronized URI base() throws Exception {
        if (base == null) {
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
            base = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        }
        return base;
    }

    public static WebApi login(String user, String password) throws Exception {
        WebApi api = new WebApi();
        HttpResponse<String> reply = api.call("POST", "/auth/login",
                "{\"user\":\"" + user + "\",\"password\":\"" + password + "\"}");
        assertEquals(200, reply.statusCode(), reply.body());
        return api;
    }

    /**
     * Send a request with a JSON body (none when body is null); headers, as name-value pairs, replace the defaults
     */
    public HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .setHeader("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2) {
            request.setHeader(headers[i], headers[i + 1]);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Send a request, check its status, and read the JSON it answers
     */
    public JsonNode json(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> reply = call(method, path, body);
        assertEquals(status, reply.statusCode(), method + " " + path + ": " + reply.body());
        return reply.body().isEmpty() ? null : mapper.readTree(reply.body());
    }

    /**
     * Submit a workflow document with a new name, and answer the workflow's id
     */
    public String submit(String document) throws Exception {
        JsonNode link = json(201, "POST", "/workflows", document.replace("NAME", "wf-" + UUID.randomUUID()));
        String href = link.get("href").asText();
        return href.substring(href.lastIndexOf('/') + 1);
    }

    /**
     * Submit and approve a workflow with a trigger Go and no approvers, and answer its id
     */
    public String activeWorkflow(String queue) throws Exception {
        String id = submit("{\"name\":\"NAME\",\"queue\":\"" + queue + "\",\"triggers\":{\"Go\":true}}");
        json(201, "PUT", "/workflows/" + id, null);
        return id;
    }

    /**
     * Execute the workflow's trigger Go, and answer the new instance's id
     */
    public String execute(String workflowId) throws Exception {
        return json(201, "POST", "/workflows/" + workflowId + "?trigger=Go", null).get("id").asText();
    }

    /**
     * The entry of a list of workflows or instances that has the id, or null
     */
    public static JsonNode find(JsonNode list, String id) {
        for (JsonNode entry : list.get("workflows")) {
            if (entry.get("attrs").get("id").asText().equals(id)) {
                return entry;
            }
        }
        return null;
    }
}
