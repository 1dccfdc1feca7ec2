/*
 * Exercises the service root and the login, login-state, logout and password-change calls over
 * HTTP, against the one Jetty server that WebApi starts per JVM. Each new WebApi is a separate
 * client with its own cookie, so a fresh one starts logged out. The server's users are shared by
 * every test, so tests that change the operator password put it back before they end.
 */
package com.dallara.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The service root and the sign-in jobs
 */
public class AuthSvcTest {

    @Test
    public void rootListsSelfAndWorkflows() throws Exception {
        // The root answers without a login, and its links come in a fixed order: self first, then
        // workflows.
        JsonNode links = new WebApi().json(200, "GET", "/", null);
        assertEquals("self", links.get(0).get("rel").asText());
        assertEquals("workflows", links.get(1).get("rel").asText());
        assertTrue(links.get(1).get("href").asText().endsWith("/workflows"));
    }

    @Test
    public void loginAnswersTheUserWithItsGroups() throws Exception {
        WebApi api = new WebApi();
        JsonNode reply = api.json(200, "POST", "/auth/login", "{\"user\":\"admin\",\"password\":\"admin\"}");
        assertTrue(reply.get("successful").asBoolean());
        assertEquals("admin", reply.get("user").get("login").asText());
        assertEquals("admins", reply.get("user").get("groups").get(0).asText());
        assertEquals("Master", reply.get("user").get("domain").asText());
        assertFalse(reply.get("user").get("token").asText().isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        WebApi api = new WebApi();
        // The refused login leaves this client's session unauthenticated, and isLogin then reports
        // successful as false.
        api.json(401, "POST", "/auth/login", "{\"user\":\"admin\",\"password\":\"wrong\"}");
        assertFalse(api.json(200, "GET", "/auth/isLogin", null).get("successful").asBoolean());
    }

    @Test
    public void isLoginFollowsLoginAndLogout() throws Exception {
        WebApi api = new WebApi();
        assertFalse(api.json(200, "GET", "/auth/isLogin", null).get("successful").asBoolean());
        api.json(200, "POST", "/auth/login", "{\"user\":\"operator\",\"password\":\"operator\"}");
        assertTrue(api.json(200, "GET", "/auth/isLogin", null).get("successful").asBoolean());
        api.json(200, "POST", "/auth/logout", null);
        assertFalse(api.json(200, "GET", "/auth/isLogin", null).get("successful").asBoolean());
        // After logout the session no longer passes the login check, so a protected path answers
        // 401.
        assertEquals(401, api.call("GET", "/workflowQueues", null).statusCode());
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        WebApi api = new WebApi();
        assertTrue(change(api, "operator", "operator", "changed", "changed").get("successful").asBoolean());
        // Once the change has gone through, the old password is refused; the last change restores
        // operator/operator for later tests.
        assertEquals(401, api.call("POST", "/auth/login", "{\"user\":\"operator\",\"password\":\"operator\"}").statusCode());
        WebApi.login("operator", "changed");
        assertTrue(change(api, "operator", "changed", "operator", "operator").get("successful").asBoolean());
    }

    @Test
    public void passwordChangeNeedsMatchingNewPasswordsAndTheOldOne() throws Exception {
        WebApi api = new WebApi();
        JsonNode mismatch = change(api, "operator", "operator", "one", "two");
        assertFalse(mismatch.get("successful").asBoolean());
        assertFalse(mismatch.get("message").asText().isEmpty());
        // A wrong old password is refused the same way, and the closing login must answer 200,
        // which shows that neither refused change touched the password.
        assertFalse(change(api, "operator", "wrong", "new", "new").get("successful").asBoolean());
        WebApi.login("operator", "operator");
    }

    /**
     * A refused change still answers 200 and reports the failure in the successful field, so the
     * status check holds for every call. The form values are joined without encoding, so they must
     * not contain & or =. The header pair replaces the JSON Content-Type that call sets by
     * default.
     */
    private static JsonNode change(WebApi api, String login, String password, String p1, String p2) throws Exception {
        String form = "login=" + login + "&password=" + password + "&p1=" + p1 + "&p2=" + p2;
        HttpResponse<String> reply = api.call("POST", "/auth/change", form,
                "Content-Type", "application/x-www-form-urlencoded");
        assertEquals(200, reply.statusCode(), reply.body());
        return new ObjectMapper().readTree(reply.body());
    }
}
