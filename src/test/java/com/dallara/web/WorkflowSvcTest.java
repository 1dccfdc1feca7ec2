/*
 * Exercises the /workflows web API as the users admin and operator and as a caller who has not
 * logged in, checking each answer's status and its JSON or XML body. Most tests set up their own
 * workflow through WebApi helpers, either an active one in a queue or a fresh submission. They
 * then walk it through listing, reading, submitting, approving, executing, deleting and patching
 * its trigger or its container. The expected statuses encode the directory's rules: 403 marks a
 * refused write or a disabled workflow or trigger, 404 a missing workflow, version or trigger, and
 * 400 a request the API cannot read.
 */
package com.dallara.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The workflow jobs: /workflows, its triggers and its container
 */
public class WorkflowSvcTest {

    @Test
    public void listFiltersAndHidesBuiltinUnlessAQueueIsAsked() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.activeWorkflow("Default");
        String builtin = admin.activeWorkflow("Builtin");
        // A submission with only a name gives an entry in state submitted with no active version,
        // which the state filter below must pick out.
        String submitted = admin.submit("{\"name\":\"NAME\"}");

        JsonNode all = admin.json(200, "GET", "/workflows", null);
        assertTrue(all.get("link").get("href").asText().endsWith("/workflows"));
        JsonNode entry = WebApi.find(all, id);
        assertEquals("active", entry.get("attrs").get("state").asText());
        assertTrue(entry.get("attrs").get("enabled").asBoolean());
        assertEquals("admin", entry.get("acl").get("owner").asText());
        assertTrue(entry.get("link").get("href").asText().endsWith("/workflows/" + id));
        // Entries of the Builtin queue are left out of the plain list and come back when
        // ?queue=Builtin asks for them.
        assertEquals(null, WebApi.find(all, builtin));
        // A fresh WebApi has not logged in, so the same list is refused with 401.
        assertEquals(401, new WebApi().call("GET", "/workflows", null).statusCode());

        assertFalse(WebApi.find(admin.json(200, "GET", "/workflows?queue=Builtin", null), builtin) == null);
        // An active and a submitted version are listed as separate entries told apart by
        // attrs.state, so filtering on submitted keeps the new submission and drops the active
        // Default workflow.
        JsonNode onlySubmitted = admin.json(200, "GET", "/workflows?state=submitted", null);
        assertFalse(WebApi.find(onlySubmitted, submitted) == null);
        assertEquals(null, WebApi.find(onlySubmitted, id));
        String name = entry.get("attrs").get("name").asText();
        // Exactly one entry is expected, which holds only while no other listed version, active or
        // submitted, carries that name.
        assertEquals(1, admin.json(200, "GET", "/workflows?name=" + name, null).get("workflows").size());
    }

    @Test
    public void getAnswersJsonXmlOrTheSubmittedVersion() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.activeWorkflow("Default");
        JsonNode resource = admin.json(200, "GET", "/workflows/" + id, null);
        assertEquals(id, resource.get("workflow").get("id").asText());
        // The active Default workflow is expected to have an enabled trigger named Go, which the
        // execute tests below also use.
        assertTrue(resource.get("workflow").get("triggers").get("Go").asBoolean());

        // The body is passed as the assertion message, so a failure shows the XML that came back.
        HttpResponse<String> xml = admin.call("GET", "/workflows/" + id, null, "Accept", "application/xml");
        assertEquals(200, xml.statusCode());
        assertTrue(xml.body().contains("<workflow id=\"" + id + "\""), xml.body());

        // Nothing has been submitted for this id yet, so the state=submitted read is 404 while the
        // active version still answers.
        admin.json(404, "GET", "/workflows/" + id + "?state=submitted", null);
        // Posting a document with an existing id replaces that workflow's submitted version, not
        // its active one, so the new name shows only under state=submitted.
        admin.json(201, "POST", "/workflows", "{\"id\":\"" + id + "\",\"name\":\"Renamed\"}");
        assertEquals("Renamed", admin.json(200, "GET", "/workflows/" + id + "?state=submitted", null)
                .get("workflow").get("name").asText());
        admin.json(404, "GET", "/workflows/no-such-workflow", null);
    }

    @Test
    public void submitGivesAnIdAndRefusesBadDocuments() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        assertFalse(admin.submit("{\"name\":\"NAME\"}").isEmpty());
        // A document may choose its own id, and the returned link points at it.
        JsonNode link = admin.json(201, "POST", "/workflows", "{\"id\":\"chosen-id\",\"name\":\"Chosen\"}");
        assertTrue(link.get("href").asText().endsWith("/workflows/chosen-id"));
        // Without a name the submission is refused with 400, as is a body that is not JSON.
        admin.json(400, "POST", "/workflows", "{\"queue\":\"Default\"}");
        admin.json(400, "POST", "/workflows", "not a workflow");
    }

    @Test
    public void approvalWaitsForEveryListedApprover() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        // Submitted by admin, who therefore owns the entry, with operator as its one required
        // approver.
        String id = admin.submit("{\"name\":\"NAME\",\"triggers\":{\"Go\":true},\"approvers\":[\"operator\"]}");
        // admin is not a listed approver, so its PUT counts only as a writer's and leaves operator
        // missing; the answer is 200 and no active version exists yet, hence the 404 on the plain
        // read.
        JsonNode waiting = admin.json(200, "PUT", "/workflows/" + id, "{\"enableWorkflow\":false}");
        assertEquals("operator", waiting.get("approvalRequirements").get(0).asText());
        admin.json(404, "GET", "/workflows/" + id, null);

        WebApi operator = WebApi.login("operator", "operator");
        // operator is an approver but not a writer, so it may not resubmit the workflow.
        operator.json(403, "POST", "/workflows", "{\"id\":\"" + id + "\",\"name\":\"Other\"}");
        // A submission that names no approvers needs a writer to approve it, so operator is
        // refused there.
        operator.json(403, "PUT", "/workflows/" + admin.submit("{\"name\":\"NAME\"}"), null);
        // Once operator approves, no approver is missing: the submitted version becomes active,
        // the answer is 201 and the plain read succeeds.
        JsonNode approved = operator.json(201, "PUT", "/workflows/" + id, null);
        assertEquals(0, approved.get("approvalRequirements").size());
        admin.json(200, "GET", "/workflows/" + id, null);
        // A second approval finds no submitted version left and answers 404, like an unknown id.
        admin.json(404, "PUT", "/workflows/" + id, null);
        admin.json(404, "PUT", "/workflows/no-such-workflow", null);
    }

    @Test
    public void executeStartsAnInstance() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.activeWorkflow("Default");
        // The body becomes the instance's variables, kept in its attrs beside the id, workflow and
        // trigger.
        JsonNode started = admin.json(201, "POST", "/workflows/" + id + "?trigger=Go", "{\"target\":\"/srv\"}");
        String instance = started.get("id").asText();
        assertTrue(started.get("workflowInstances").get("href").asText().endsWith("/workflowInstances/" + instance));
        assertEquals("/srv", admin.json(200, "GET", "/workflowInstances/" + instance, null)
                .get("attrs").get("target").asText());
        // An unknown trigger is 404, while a request that names no trigger at all is 400.
        admin.json(404, "POST", "/workflows/" + id + "?trigger=NoSuchTrigger", null);
        admin.json(400, "POST", "/workflows/" + id, null);
    }

    @Test
    public void deleteNeedsAWriter() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.activeWorkflow("Default");
        // operator is neither owner nor writer of the Default workflow, so its delete is 403.
        WebApi.login("operator", "operator").json(403, "DELETE", "/workflows/" + id, null);
        admin.json(204, "DELETE", "/workflows/" + id, null);
        // With its active version deleted and none submitted, the whole workflow is gone.
        admin.json(404, "GET", "/workflows/" + id, null);

        String submitted = admin.submit("{\"name\":\"NAME\"}");
        // ?state=submitted deletes only the submitted version; since this workflow never had an
        // active one, it disappears as well.
        admin.json(204, "DELETE", "/workflows/" + submitted + "?state=submitted", null);
        admin.json(404, "GET", "/workflows/" + submitted + "?state=submitted", null);
    }

    @Test
    public void optionsListsTheMethods() throws Exception {
        // OPTIONS is sent without a login and answers 204 with the allowed methods in the Allow
        // header.
        HttpResponse<String> options = new WebApi().call("OPTIONS", "/workflows", null);
        assertEquals(204, options.statusCode());
        assertTrue(options.headers().firstValue("Allow").orElse("").contains("POST"));
    }

    @Test
    public void disabledTriggerCannotExecute() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.activeWorkflow("Default");
        // The answer carries the trigger's name and its new state; executing through the disabled
        // trigger is then refused with 403.
        JsonNode patched = admin.json(200, "PATCH", "/workflows/" + id + "/triggers/Go",
                "{\"action\":\"enable\",\"enable\":false}");
        assertEquals("Go", patched.get("attrs").get("triggerName").asText());
        assertFalse(patched.get("attrs").get("triggerEnabled").asBoolean());
        admin.json(403, "POST", "/workflows/" + id + "?trigger=Go", null);
        // Only a writer may change a trigger, so operator gets 403; a missing body is 400 and an
        // unknown trigger 404.
        WebApi.login("operator", "operator").json(403, "PATCH", "/workflows/" + id + "/triggers/Go",
                "{\"action\":\"enable\",\"enable\":true}");
        admin.json(400, "PATCH", "/workflows/" + id + "/triggers/Go", null);
        admin.json(404, "PATCH", "/workflows/" + id + "/triggers/NoSuchTrigger", "{\"action\":\"enable\",\"enable\":true}");

        // Re-enabling Go lets the workflow execute again, which leaves the trigger as the test
        // found it.
        admin.json(200, "PATCH", "/workflows/" + id + "/triggers/Go", "{\"action\":\"enable\",\"enable\":true}");
        admin.execute(id);
    }

    @Test
    public void disabledWorkflowCannotExecute() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String id = admin.activeWorkflow("Default");
        // Disabling the whole workflow through its container blocks execution with 403 even though
        // its Go trigger stays enabled.
        JsonNode patched = admin.json(200, "PATCH", "/workflows/" + id + "/workflowContainer",
                "{\"action\":\"enableWorkflow\",\"enable\":false}");
        assertFalse(patched.get("attrs").get("workflowEnabled").asBoolean());
        admin.json(403, "POST", "/workflows/" + id + "?trigger=Go", null);
        WebApi.login("operator", "operator").json(403, "PATCH", "/workflows/" + id + "/workflowContainer",
                "{\"action\":\"enableWorkflow\",\"enable\":true}");
        // An action the container does not know gives 404, as does a sub-resource the workflow
        // does not have.
        admin.json(404, "PATCH", "/workflows/" + id + "/workflowContainer", "{\"action\":\"pause\"}");
        admin.json(404, "PATCH", "/workflows/" + id + "/noSuchResource", "{\"action\":\"enableWorkflow\"}");
    }
}
