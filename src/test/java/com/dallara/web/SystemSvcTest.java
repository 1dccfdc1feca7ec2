/*
 * Exercises the audit log, workflow logs, licence, system statistics and properties, help report
 * and analytics calls. Most tests build their own data with WebApi: a workflow is submitted under
 * a unique name and approved, then instances are executed and confirmed. The checks query by that
 * name, so entries that other tests leave on the shared server do not count.
 */
package com.dallara.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The audit, licence, system, help report and analytics jobs
 */
public class SystemSvcTest {

    @Test
    public void eachNeedsALogin() throws Exception {
        WebApi anonymous = new WebApi();
        for (String path : new String[] { "/auditlog", "/workflowLogs", "/license", "/system/statistics",
                "/system/situate-properties", "/system/help_report", "/analytics/json" }) {
            // The path is passed as the assertion message, so a failing case names its endpoint.
            assertEquals(401, anonymous.call("GET", path, null).statusCode(), path);
        }
    }

    @Test
    public void auditLogHoldsTheWritesNewestFirst() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.activeWorkflow("Default");
        String name = admin.json(200, "GET", "/workflows/" + id, null).get("workflow").get("name").asText();

        // The criteria travel as a JSON body on the GET. The workflow name is unique, so only the
        // submit and approve writes of activeWorkflow match, and the approve comes first because
        // it is newer.
        JsonNode entries = admin.json(200, "GET", "/auditlog?entryClass=Workflow", "{\"name\":\"" + name + "\"}")
                .get("auditLogQueryResult").get("entries");
        assertEquals(2, entries.size());
        assertEquals("approve", entries.get(0).get("op").asText());
        assertEquals("submit", entries.get(1).get("op").asText());
        assertEquals("admin", entries.get(1).get("user").asText());
        // Only the class of each entry is checked, so the loop also passes when the list is empty.
        for (JsonNode entry : admin.json(200, "GET", "/auditlog?entryClass=WorkflowQueue", null)
                .get("auditLogQueryResult").get("entries")) {
            assertEquals("WorkflowQueue", entry.get("entryClass").asText());
        }
    }

    @Test
    public void workflowLogsHoldOnlyInstanceEntries() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.activeWorkflow("Default");
        String name = admin.json(200, "GET", "/workflows/" + id, null).get("workflow").get("name").asText();
        admin.json(204, "DELETE", "/workflowInstances/" + admin.execute(id), null);

        // The instance is executed and then deleted, which confirms it. Of the two matching
        // entries, the confirm is the newest and the older one is of class WorkflowInstance, so
        // the workflow's own submit and approve writes are not among them.
        JsonNode entries = admin.json(200, "GET", "/workflowLogs?queryType=l24", "{\"name\":\"" + name + "\"}")
                .get("workflowLogs").get("entries");
        assertEquals(2, entries.size());
        assertEquals("confirm", entries.get(0).get("op").asText());
        assertEquals("WorkflowInstance", entries.get(1).get("entryClass").asText());
    }

    @Test
    public void licenseIsTheServersOwn() throws Exception {
        JsonNode license = WebApi.login("admin", "admin").json(200, "GET", "/license", null);
        assertFalse(license.get("licenseInfo").get("licensed").asBoolean());
        assertTrue(license.get("link").get("href").asText().endsWith("/license"));
    }

    @Test
    public void statisticsCountTheDomain() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        JsonNode before = admin.json(200, "GET", "/system/statistics", null).get("statistics");
        // The count is compared with the one read just before rather than with a fixed number, so
        // the check holds whatever groups earlier tests left on the server. No test here adds
        // users or queues, so those counts are fixed at 2.
        admin.json(201, "POST", "/workflowGroups", "{\"name\":\"group-" + java.util.UUID.randomUUID() + "\"}");
        JsonNode after = admin.json(200, "GET", "/system/statistics", null).get("statistics");
        assertEquals(before.get("workflowGroups").asInt() + 1, after.get("workflowGroups").asInt());
        assertEquals(2, after.get("users").asInt());
        assertEquals(2, after.get("workflowQueues").asInt());
    }

    @Test
    public void situatePropertiesAreNamedValues() throws Exception {
        JsonNode properties = WebApi.login("admin", "admin").json(200, "GET", "/system/situate-properties", null)
                .get("situate-properties");
        // The first property is the domain, with the same value that the login reply gives.
        assertEquals("situate.domain", properties.get(0).get("name").asText());
        assertEquals("Master", properties.get(0).get("value").asText());
    }

    @Test
    public void helpReportIsMadeAndItsStatusRead() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        // Until a report has been made, reading its status answers 404.
        admin.json(404, "GET", "/system/help_report", null);
        String report = "{\"action\":\"makeHelpReport3\",\"contact\":\"ops@example.org\",\"message\":\"Thanks\"}";
        assertEquals(0, admin.json(200, "POST", "/system/help_report", report).get("retStatus").asInt());
        assertEquals(0, admin.json(200, "PATCH", "/system/help_report", report).get("retStatus").asInt());
        assertEquals(0, admin.json(200, "GET", "/system/help_report", null).get("retStatus").asInt());
        // Making the report writes a Host audit entry whose op is the action name, and that entry
        // is the newest of its class.
        assertEquals("makeHelpReport3", admin.json(200, "GET", "/auditlog?entryClass=Host", null)
                .get("auditLogQueryResult").get("entries").get(0).get("op").asText());

        // An unknown action answers 404, a missing body answers 400, and another path under
        // /system answers 404.
        admin.json(404, "POST", "/system/help_report", "{\"action\":\"other\"}");
        admin.json(400, "POST", "/system/help_report", null);
        admin.json(404, "GET", "/system/anything-else", null);
    }

    @Test
    public void analyticsCountInstancesByState() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        assertEquals(200, admin.call("GET", "/analytics", null).statusCode());
        String id = admin.activeWorkflow("Default");
        String name = admin.json(200, "GET", "/workflows/" + id, null).get("workflow").get("name").asText();
        admin.execute(id);
        // The trigger runs twice: the first instance stays new and the second is deleted and so
        // confirmed, which gives one of each in the counts keyed by workflow name.
        admin.json(204, "DELETE", "/workflowInstances/" + admin.execute(id), null);

        JsonNode counts = admin.json(200, "GET", "/analytics/json?name=" + name, null).get("analytics");
        assertEquals(1, counts.get(name).get("new").asInt());
        assertEquals(1, counts.get(name).get("confirmed").asInt());
        // When a start parameter is given, the workflow drops out of the counts.
        assertFalse(admin.json(200, "GET", "/analytics/json?start=2000000000", null).get("analytics").has(name));

        HttpResponse<String> xml = admin.call("GET", "/analytics/xml", null);
        // The xml format is refused with 400, and the body names xml.
        assertEquals(400, xml.statusCode());
        assertTrue(xml.body().contains("xml"), xml.body());
    }
}
