/*
 * Exercises the workflow instance calls: listing and reading instances, confirming by DELETE,
 * cancelling by PUT, log entries, user prompts, interact tasks, acknowledgements and OPTIONS. Each
 * test makes its own workflow with activeWorkflow and runs it with execute, which answers the new
 * instance id, so the checks look for that id instead of counting the whole list. Tests that leave
 * a prompt on an instance confirm it before they end, because the interact-task test expects an
 * empty list at its end.
 */
package com.dallara.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The workflow instance jobs: instances, their logs and prompts, interact tasks and acknowledgements
 */
public class WorkflowInstanceSvcTest {

    @Test
    public void listFiltersByStateAndHidesBuiltin() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String workflow = admin.activeWorkflow("Default");
        String instance = admin.execute(workflow);
        // An instance on the Builtin queue, which shows that queue is hidden unless asked for.
        String builtin = admin.execute(admin.activeWorkflow("Builtin"));

        // find searches the workflows array, which is also the key the instance list answers
        // under.
        JsonNode entry = WebApi.find(admin.json(200, "GET", "/workflowInstances", null), instance);
        assertEquals(workflow, entry.get("attrs").get("workflowId").asText());
        assertEquals("new", entry.get("attrs").get("state").asText());
        assertEquals(null, WebApi.find(admin.json(200, "GET", "/workflowInstances", null), builtin));
        assertTrue(WebApi.find(admin.json(200, "GET", "/workflowInstances?queue=Builtin", null), builtin) != null);
        // A fresh instance is in state new, so a filter on confirmed leaves it out and a filter on
        // new keeps it.
        assertEquals(null, WebApi.find(admin.json(200, "GET", "/workflowInstances?state=confirmed", null), instance));
        assertTrue(WebApi.find(admin.json(200, "GET", "/workflowInstances?state=new", null), instance) != null);
        assertEquals(401, new WebApi().call("GET", "/workflowInstances", null).statusCode());
    }

    @Test
    public void getAnswersTheAttributes() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String instance = admin.execute(admin.activeWorkflow("Default"));
        JsonNode resource = admin.json(200, "GET", "/workflowInstances/" + instance, null);
        // The attributes carry the trigger that execute fired.
        assertEquals("Go", resource.get("attrs").get("trigger").asText());
        assertTrue(resource.get("link").get("href").asText().endsWith("/workflowInstances/" + instance));
        admin.json(404, "GET", "/workflowInstances/no-such-instance", null);
    }

    @Test
    public void deleteConfirms() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String instance = admin.execute(admin.activeWorkflow("Default"));
        admin.json(204, "DELETE", "/workflowInstances/" + instance, null);
        // DELETE does not remove the instance: it answers 204 with no body, and the instance can
        // still be read, now confirmed.
        assertEquals("confirmed", state(admin, instance));
    }

    @Test
    public void putCancelsForAWriterOnly() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String instance = admin.execute(admin.activeWorkflow("Default"));
        // A PUT from the operator is refused with 403 and leaves the state new. The admin's PUT
        // answers a link to the instance and cancels it.
        WebApi.login("operator", "operator").json(403, "PUT", "/workflowInstances/" + instance, null);
        assertEquals("new", state(admin, instance));
        JsonNode link = admin.json(200, "PUT", "/workflowInstances/" + instance, null);
        assertTrue(link.get("href").asText().endsWith(instance));
        assertEquals("canceled", state(admin, instance));
    }

    @Test
    public void logEntriesStartAtTheIndexAsked() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String instance = admin.execute(admin.activeWorkflow("Default"));
        admin.json(204, "DELETE", "/workflowInstances/" + instance, null);
        JsonNode entries = admin.json(200, "GET", "/workflowInstances/" + instance + "/log-entries?start=0", null)
                .get("log_entries");
        // After the execute and the confirm, the log holds two entries, indexed 0 and 1. Starting
        // at 1 skips the first, which leaves one, and a negative start is refused with 400.
        assertEquals(2, entries.size());
        assertEquals(1, entries.get(1).get("index").asInt());
        assertEquals(1, admin.json(200, "GET", "/workflowInstances/" + instance + "/log-entries?start=1", null)
                .get("log_entries").size());
        admin.json(400, "GET", "/workflowInstances/" + instance + "/log-entries?start=-1", null);
    }

    @Test
    public void workflowLogEntriesBelongToTheirWorkflow() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String workflow = admin.activeWorkflow("Default");
        String instance = admin.execute(workflow);
        JsonNode log = admin.json(200, "GET", "/workflowLogs/" + workflow + "/" + instance + "?start=0", null);
        assertEquals(1, log.get("log_entries").size());
        // A new instance has one entry, so the next index to read is 1. Asking from 5, past the
        // end, answers 5 back as nextIndex.
        assertEquals(1, log.get("nextIndex").asInt());
        assertEquals(5, admin.json(200, "GET", "/workflowLogs/" + workflow + "/" + instance + "?start=5", null)
                .get("nextIndex").asInt());
        // A workflow id other than the instance's answers 404, and a blank id (a single encoded
        // space) answers 400.
        admin.json(404, "GET", "/workflowLogs/daily-report/" + instance + "?start=0", null);
        admin.json(400, "GET", "/workflowLogs/%20/" + instance + "?start=0", null);
    }

    @Test
    public void userPromptIsKeptWithTheInstance() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String instance = admin.execute(admin.activeWorkflow("Default"));
        // No prompt exists until one is put, and the GET answers it under prompt as given.
        admin.json(404, "GET", "/workflowInstances/" + instance + "/user-prompts", null);
        admin.json(200, "PUT", "/workflowInstances/" + instance + "/user-prompts", "{\"question\":\"Proceed?\"}");
        JsonNode prompt = admin.json(200, "GET", "/workflowInstances/" + instance + "/user-prompts", null);
        assertEquals("Proceed?", prompt.get("prompt").get("question").asText());
        // Confirming the instance removes it from the interact tasks, so the task-list test can
        // find that list empty.
        admin.json(204, "DELETE", "/workflowInstances/" + instance, null);
    }

    @Test
    public void interactTasksAreTheNewInstancesWithAPrompt() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String workflow = admin.activeWorkflow("Default");
        String instance = admin.execute(workflow);
        // A workflow has an interact task only once one of its new instances holds a prompt.
        admin.json(404, "GET", "/workflowInteractTasks/" + workflow, null);
        admin.json(200, "PUT", "/workflowInstances/" + instance + "/user-prompts", "{\"question\":\"Proceed?\"}");

        JsonNode task = admin.json(200, "GET", "/workflowInteractTasks/" + workflow, null);
        assertEquals(instance, task.get("attrs").get("instanceId").asText());
        assertEquals("Proceed?", task.get("attrs").get("prompt").get("question").asText());
        boolean listed = false;
        for (JsonNode entry : admin.json(200, "GET", "/workflowInteractTasks", null).get("attributesResourceEntries")) {
            listed |= entry.get("attrs").get("instanceId").asText().equals(instance);
        }
        assertTrue(listed);
        assertEquals(401, new WebApi().call("GET", "/workflowInteractTasks/" + workflow, null).statusCode());

        admin.json(204, "DELETE", "/workflowInstances/" + instance, null);
        admin.json(404, "GET", "/workflowInteractTasks/" + workflow, null);
        // With no instance left holding a prompt, the list answers 204 with no content.
        assertEquals(204, admin.call("GET", "/workflowInteractTasks", null).statusCode());
    }

    @Test
    public void acknowledgementAnswersThePrompt() throws Exception {
        WebApi admin = WebApi.login("admin", "admin");
        String workflow = admin.activeWorkflow("Default");
        String instance = admin.execute(workflow);
        admin.json(200, "PUT", "/workflowInstances/" + instance + "/user-prompts", "{\"question\":\"Proceed?\"}");
        // The response query parameter and the answer in the JSON body become the instance
        // attributes response and answer, and the call answers 201.
        admin.json(201, "PUT", "/workflowInstances/" + instance + "/ack?response=onAnswer", "{\"answer\":\"yes\"}");

        JsonNode attrs = admin.json(200, "GET", "/workflowInstances/" + instance, null).get("attrs");
        assertEquals("onAnswer", attrs.get("response").asText());
        assertEquals("yes", attrs.get("answer").asText());
        // Acknowledging clears the prompt, so the instance is no longer an interact task.
        admin.json(404, "GET", "/workflowInstances/" + instance + "/user-prompts", null);
        admin.json(404, "GET", "/workflowInteractTasks/" + workflow, null);
        JsonNode log = admin.json(200, "GET", "/workflowInstances/" + instance + "/log-entries?start=1", null);
        // Starting at 1 skips the entry the run wrote, so the first entry read is the
        // acknowledgement, which names the response.
        assertTrue(log.get("log_entries").get(0).get("message").asText().contains("onAnswer"));
    }

    @Test
    public void optionsListsTheMethods() throws Exception {
        // OPTIONS needs no login: an anonymous client gets 204 and an Allow header that lists PUT.
        HttpResponse<String> options = new WebApi().call("OPTIONS", "/workflowInstances", null);
        assertEquals(204, options.statusCode());
        assertTrue(options.headers().firstValue("Allow").orElse("").contains("PUT"));
    }

    /**
     * Reads the state attribute of the instance and fails unless the GET answers 200.
     */
    private static String state(WebApi api, String instance) throws Exception {
        return api.json(200, "GET", "/workflowInstances/" + instance, null).get("attrs").get("state").asText();
    }
}
