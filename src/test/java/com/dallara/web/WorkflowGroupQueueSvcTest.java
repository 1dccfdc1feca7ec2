/*
 * Exercises the workflow group and queue calls: adding, listing, reading and deleting groups, and
 * pausing queues. Group names carry a random UUID so that repeated adds on the shared server never
 * clash. The pause test sets the Builtin queue back to running before it ends.
 */
package com.dallara.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The workflow group and queue jobs
 */
public class WorkflowGroupQueueSvcTest {

    @Test
    public void addedGroupIsListedAndFound() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String name = "group-" + UUID.randomUUID();
        JsonNode added = admin.json(201, "POST", "/workflowGroups", "{\"name\":\"" + name + "\",\"description\":\"Night jobs\"}");
        String id = added.get("group").get("id").asText();
        assertFalse(id.isEmpty());
        // The add answers the new group with its generated id, and a link whose path ends in that
        // id.
        assertTrue(added.get("link").get("href").asText().endsWith("/workflowGroups/" + id));

        JsonNode listed = null;
        for (JsonNode group : admin.json(200, "GET", "/workflowGroups", null).get("groups")) {
            // The loop keeps the last entry with the id. If none matches, listed stays null and
            // the next line fails with a NullPointerException rather than an assertion.
            listed = group.get("attrs").get("id").asText().equals(id) ? group : listed;
        }
        assertEquals(name, listed.get("attrs").get("name").asText());
        assertEquals("Night jobs", listed.get("attrs").get("description").asText());
        // The group's owner is the user that created it.
        assertEquals("admin", listed.get("acl").get("owner").asText());

        assertEquals(name, admin.json(200, "GET", "/workflowGroups/" + id, null).get("group").get("name").asText());
        admin.json(404, "GET", "/workflowGroups/no-such-group", null);
        // A client without a session is refused with 401, even for a group that exists.
        assertEquals(401, new WebApi().call("GET", "/workflowGroups/" + id, null).statusCode());
    }

    @Test
    public void groupNameIsTakenOnceAndMustBeJson() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String group = "{\"name\":\"group-" + UUID.randomUUID() + "\"}";
        admin.json(201, "POST", "/workflowGroups", group);
        // Adding the same name again is refused with 403, and a body that is not JSON is refused
        // with 400.
        admin.json(403, "POST", "/workflowGroups", group);
        admin.json(400, "POST", "/workflowGroups", "not a group");
    }

    @Test
    public void deleteGroupNeedsAWriter() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.json(201, "POST", "/workflowGroups", "{\"name\":\"group-" + UUID.randomUUID() + "\"}")
                .get("group").get("id").asText();
        // The operator session may not delete the admin's group; the admin may, and the group is
        // then gone.
        WebApi.login("operator", "operator").json(403, "DELETE", "/workflowGroups/" + id, null);
        admin.json(204, "DELETE", "/workflowGroups/" + id, null);
        admin.json(404, "GET", "/workflowGroups/" + id, null);
    }

    @Test
    public void pausedQueueIsListedPaused() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        JsonNode paused = admin.json(200, "PATCH", "/workflowQueues/Builtin", "{\"paused\":true}");
        assertEquals("Builtin", paused.get("workflowQueue").get("attrs").get("name").asText());
        assertTrue(paused.get("workflowQueue").get("attrs").get("paused").asBoolean());
        assertTrue(queue(admin, "Builtin").get("paused").asBoolean());
        assertFalse(queue(admin, "Default").get("paused").asBoolean());

        // Setting paused back to false restores the queue for later tests that run instances on
        // Builtin.
        admin.json(200, "PATCH", "/workflowQueues/Builtin", "{\"paused\":false}");
        assertFalse(queue(admin, "Builtin").get("paused").asBoolean());
    }

    @Test
    public void pauseNeedsABooleanPaused() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        admin.json(400, "PATCH", "/workflowQueues/Default", "{\"pause\":true}");
        // A wrong field name and a non-boolean value each answer 400, and neither pauses the
        // queue.
        admin.json(400, "PATCH", "/workflowQueues/Default", "{\"paused\":\"yes\"}");
        assertFalse(queue(admin, "Default").get("paused").asBoolean());
    }

    /**
     * Answers the attributes of the listed queue with that name, or null when no listed queue has
     * it.
     */
    private static JsonNode queue(WebApi api, String name) throws Exception {
        for (JsonNode queue : api.json(200, "GET", "/workflowQueues", null).get("workflowQueues")) {
            if (queue.get("attrs").get("name").asText().equals(name)) {
                return queue.get("attrs");
            }
        }
        return null;
    }
}
