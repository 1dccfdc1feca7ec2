/*
 * Stands in for the Situate server: one in-memory domain per JVM, loaded once from situate-domain.json.
 * It carries out the directory operations that the web API relays, each as the Directory's logged-in user:
 * a write needs the entry's owner or one of its writers (a user or a group), and is recorded in the audit log.
 */
package com.dallara.situate.standin;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.ObjectDisabledException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.audit.AuditLogQueryResult;
import com.dallara.situate.grouping.exceptions.GroupException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowLogRecord;
import com.dallara.wf.model.Group;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SituateDomain {

    private static final Log log = LogFactory.getLog(SituateDomain.class);
    private static final ObjectMapper MAPPER = JSONUtils.MAPPER;
    private static final List<String> ADMINS = List.of("admins");
    private static SituateDomain instance;

    private final String name;
    private final ObjectNode users;
    private final ObjectNode license;
    private final ObjectNode properties;
    private final Acl queueAcl;
    private final Map<String, Boolean> queues = new LinkedHashMap<>();
    private final Map<String, WorkflowEntry> workflows = new LinkedHashMap<>();
    private final Map<String, InstanceEntry> instances = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<ObjectNode> audit = new ArrayList<>();
    private Integer lastHelpReport;

    private static class WorkflowEntry {
        private final Acl acl;
        private Workflow active;
        private Workflow submitted;
        private boolean enabled = true;
        private List<String> missingApprovers = new ArrayList<>();
        private int version;

        private WorkflowEntry(Acl acl) {
            this.acl = acl;
        }
    }

    private static class InstanceEntry {
        private final ObjectNode attrs;
        private final Acl acl;
        private final List<WorkflowLogRecord> log = new ArrayList<>();
        private UserPrompt2 prompt;

        private InstanceEntry(ObjectNode attrs, Acl acl) {
            this.attrs = attrs;
            this.acl = acl;
        }
    }

    /** An entry a search may find: its attributes, the one that names it, and its acl. */
    private record Candidate(String key, ObjectNode attrs, Acl acl) {
    }

    private SituateDomain(JsonNode seed) {
        name = seed.get("name").asText();
        users = (ObjectNode) seed.get("users");
        license = (ObjectNode) seed.get("license");
        properties = (ObjectNode) seed.get("properties");
        String owner = seed.get("owner").asText();
        queueAcl = new Acl(owner, ADMINS);
        seed.get("queues").forEach(queue -> queues.put(queue.asText(), false));
        for (JsonNode document : seed.get("workflows")) {
            WorkflowEntry entry = new WorkflowEntry(new Acl(owner, ADMINS));
            entry.active = MAPPER.convertValue(document, Workflow.class);
            entry.version = 1;
            workflows.put(entry.active.getId(), entry);
        }
    }

    public static synchronized SituateDomain get() {
        if (instance == null) {
            try (InputStream seed = SituateDomain.class.getResourceAsStream("/situate-domain.json")) {
                instance = new SituateDomain(MAPPER.readTree(seed));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public synchronized Directory login(String domain, String user, String password) throws DirectoryException {
        JsonNode account = user == null ? null : users.get(user);
        if (!name.equals(domain) || account == null || !account.get("password").asText().equals(password)) {
            throw new PermissionDeniedException("Login refused for " + user + "@" + domain);
        }
        return new Login(user);
    }

    /** Sets the event's attributes on the workflow instance it answers, and clears that instance's prompt. */
    public synchronized void deliver(SitEvent event) {
        InstanceEntry entry = instances.get(event.getResponseId());
        if (!name.equals(event.getDomain()) || entry == null) {
            log.warn("Event for " + event.getDomain() + " answers no workflow instance here: " + event.getResponseId());
            return;
        }
        if (event.getAttributes() != null) {
            entry.attrs.setAll((ObjectNode) MAPPER.valueToTree(event.getAttributes()));
        }
        entry.prompt = null;
        audit(null, "WorkflowInstance", entry.attrs.get("name").asText(), "acknowledge");
        addLogRecord(entry, "Acknowledged with response " + entry.attrs.path("response").asText());
    }

    /** A Directory of this domain, acting as its logged-in user. */
    private class Login implements Directory {
        private final String user;
        private final Principal principal;

        private Login(String user) {
            this.user = user;
            this.principal = new Principal(user, name, groupsOf(user).toArray(new String[0]));
        }

        @Override
        public Object executeWait(DirName dirName, String operation, Object[] params, long timeoutMillis)
                throws DirectoryException {
            return execute(user, dirName, operation, params == null ? new Object[0] : params);
        }

        @Override
        public DirectoryEnumeration search(DirName dirName, boolean subtree) throws DirectoryException {
            return new DirectoryEnumeration(find(dirName));
        }

        @Override
        public DirectoryEnumeration search(DirName dirName, boolean subtree, String[] attributeNames)
                throws DirectoryException {
            return new DirectoryEnumeration(find(dirName));
        }

        @Override
        public Attributes getAttributes(DirName dirName) throws DirectoryException {
            List<DirectoryEnumeration.Entry> found = find(dirName);
            if (found.isEmpty()) {
                throw new NotFoundException("No " + dirName.getClassName() + " entry " + dirName.getFilters());
            }
            return found.get(0).attributes();
        }

        @Override
        public Principal getLoginPrincipal() {
            return principal;
        }
    }

    private synchronized List<DirectoryEnumeration.Entry> find(DirName dirName) throws NotImplementedException {
        List<Candidate> candidates = new ArrayList<>();
        switch (dirName.getClassName()) {
        case "workflow":
            for (WorkflowEntry entry : workflows.values()) {
                if (entry.active != null) {
                    candidates.add(new Candidate("id", workflowAttrs(entry, entry.active, "active"), entry.acl));
                }
                if (entry.submitted != null) {
                    candidates.add(new Candidate("id", workflowAttrs(entry, entry.submitted, "submitted"), entry.acl));
                }
            }
            break;
        case "workflowInstance":
            instances.values().forEach(entry -> candidates.add(new Candidate("id", entry.attrs, entry.acl)));
            break;
        case "workflowInteract":
            // one entry, named by the workflow id, for each new instance that waits on its prompt
            for (InstanceEntry entry : instances.values()) {
                if (entry.prompt != null && entry.attrs.get("state").asText().equals("new")) {
                    ObjectNode attrs = MAPPER.createObjectNode();
                    attrs.set("id", entry.attrs.get("workflowId"));
                    attrs.set("instanceId", entry.attrs.get("id"));
                    attrs.set("name", entry.attrs.get("name"));
                    attrs.set("prompt", MAPPER.valueToTree(entry.prompt));
                    candidates.add(new Candidate("id", attrs, entry.acl));
                }
            }
            break;
        case "workflowQueue":
            queues.keySet().forEach(queue -> candidates.add(new Candidate("name", queueAttrs(queue), queueAcl)));
            break;
        case "workflowGroup":
            for (Group group : groups.values()) {
                ObjectNode attrs = MAPPER.createObjectNode().put("id", group.getId()).put("name", group.getName())
                        .put("description", group.getDescription());
                candidates.add(new Candidate("id", attrs, group.getAcl()));
            }
            break;
        case "situate-properties":
            properties.fields().forEachRemaining(property -> candidates.add(new Candidate("name",
                    MAPPER.createObjectNode().put("name", property.getKey()).set("value", property.getValue()), null)));
            break;
        default:
            throw new NotImplementedException("No search of " + dirName.getClassName() + " entries");
        }
        List<DirectoryEnumeration.Entry> found = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (dirName.getFilters().entrySet().stream().allMatch(filter -> candidate.attrs().has(filter.getKey())
                    && candidate.attrs().get(filter.getKey()).asText().equals(filter.getValue()))) {
                String entryName = "/" + dirName.getClassName() + ":" + candidate.key() + "=\""
                        + candidate.attrs().get(candidate.key()).asText() + "\"";
                found.add(new DirectoryEnumeration.Entry(DirName.createFromString(entryName),
                        attributes(candidate.attrs()), candidate.acl()));
            }
        }
        return found;
    }

    private synchronized Object execute(String user, DirName dirName, String operation, Object[] params)
            throws DirectoryException {
        String id = dirName.getFilters().get("id");
        switch (dirName.getClassName() + "." + operation) {
        case "workflow.submit":
            return submit(user, (Workflow) params[0]);
        case "workflow.load":
            return version(workflow(id), (Boolean) params[0]);
        case "workflow.delete": {
            WorkflowEntry entry = workflow(id);
            boolean submitted = (Boolean) params[0];
            checkWriter(user, entry.acl);
            audit(user, "Workflow", version(entry, submitted).getName(), operation);
            if (submitted) {
                entry.submitted = null;
            } else {
                entry.active = null;
            }
            if (entry.active == null && entry.submitted == null) {
                workflows.remove(id);
            }
            return null;
        }
        case "workflow.approve":
            return approve(user, workflow(id), (Boolean) params[0]);
        case "workflow.executeActionWorkflow":
            return executeWorkflow(user, id, (String) params[0], (Attributes) params[1]);
        case "workflow.enableTrigger": {
            WorkflowEntry entry = workflow(id);
            Workflow active = version(entry, false);
            String trigger = (String) params[1];
            if (!active.getTriggers().containsKey(trigger)) {
                throw new NotFoundException("Workflow " + active.getName() + " has no trigger " + trigger);
            }
            if (params[0] != null) {
                checkWriter(user, entry.acl);
                audit(user, "Workflow", active.getName(), operation);
                active.getTriggers().put(trigger, (Boolean) params[0]);
            }
            return active.getTriggers().get(trigger);
        }
        case "workflow.enableWorkflow": {
            WorkflowEntry entry = workflow(id);
            if (params[0] != null) {
                checkWriter(user, entry.acl);
                audit(user, "Workflow", version(entry, false).getName(), operation);
                entry.enabled = (Boolean) params[0];
            }
            return entry.enabled;
        }
        case "workflowInstance.confirm":
            return setState(user, instance(id), "confirmed", operation);
        case "workflowInstance.cancel":
            return setState(user, instance(id), "canceled", operation);
        case "workflowInstance.getLogEntries": {
            InstanceEntry entry = instance(id);
            if (params.length > 1 && !entry.attrs.get("workflowId").asText().equals(params[1])) {
                throw new NotFoundException("Workflow instance " + id + " is not one of workflow " + params[1]);
            }
            int start = Math.min((Integer) params[0], entry.log.size());
            return entry.log.subList(start, entry.log.size()).toArray(new WorkflowLogRecord[0]);
        }
        case "workflowInstance.getUserPrompt2": {
            InstanceEntry entry = instance(id);
            if (entry.prompt == null) {
                throw new NotFoundException("Workflow instance " + id + " has no prompt");
            }
            return entry.prompt;
        }
        case "workflowInstance.setUserPrompt2": {
            InstanceEntry entry = instance(id);
            checkWriter(user, entry.acl);
            audit(user, "WorkflowInstance", entry.attrs.get("name").asText(), operation);
            entry.prompt = (UserPrompt2) params[0];
            return entry.prompt;
        }
        case "workflowQueue.setPause": {
            String queue = dirName.getFilters().get("name");
            if (!queues.containsKey(queue)) {
                throw new NotFoundException("No workflow queue " + queue);
            }
            checkWriter(user, queueAcl);
            audit(user, "WorkflowQueue", queue, operation);
            queues.put(queue, (Boolean) params[0]);
            return attributes(queueAttrs(queue));
        }
        case "workflowGroup.get":
            return group(id);
        case "workflowGroup.create":
            return createGroup(user, (Group) params[1]);
        case "workflowGroup.delete": {
            Group group = group(id);
            checkWriter(user, group.getAcl());
            audit(user, "WorkflowGroup", group.getName(), operation);
            groups.remove(id);
            return null;
        }
        case "user.setPassword":
            if (!user.equals(dirName.getFilters().get("name"))) {
                throw new PermissionDeniedException(user + " may set only its own password");
            }
            audit(user, "User", user, operation);
            ((ObjectNode) users.get(user)).put("password", (String) params[0]);
            return null;
        case "audit.getLicenseInfo2":
            return attributes(license);
        case "audit.getStatistics2":
            return attributes(MAPPER.createObjectNode().put("workflows", workflows.size())
                    .put("workflowInstances", instances.size()).put("workflowQueues", queues.size())
                    .put("workflowGroups", groups.size()).put("users", users.size()).put("auditEntries", audit.size()));
        case "audit.getEntries2":
            return auditEntries((AuditLogQuery) params[0]);
        case "host.getStats":
            return stats(MAPPER.valueToTree(params[0]));
        case "host.makeHelpReport3":
            audit(user, "Host", id, operation);
            log.info("Help report from " + params[1] + ": " + params[2]);
            lastHelpReport = 0;
            return lastHelpReport;
        case "host.lastHelpReport":
            if (lastHelpReport == null) {
                throw new NotFoundException("No help report has been made");
            }
            return lastHelpReport;
        default:
            throw new NotImplementedException(operation + " is no operation of " + dirName.getClassName() + " entries");
        }
    }

    private Integer submit(String user, Workflow workflow) throws DirectoryException {
        if (workflow == null || workflow.getName() == null || workflow.getName().isEmpty()) {
            throw new WorkflowException("A workflow needs a name", "WorkflowException.noName");
        }
        WorkflowEntry entry = workflows.get(workflow.getId());
        if (entry == null) {
            entry = new WorkflowEntry(new Acl(user, ADMINS));
            workflows.put(workflow.getId(), entry);
        } else {
            checkWriter(user, entry.acl);
        }
        audit(user, "Workflow", workflow.getName(), "submit");
        entry.submitted = workflow;
        entry.missingApprovers = new ArrayList<>(workflow.getApprovers());
        return ++entry.version;
    }

    /** Strikes the caller off the approvers still missing; when none is left, the submitted version becomes active. */
    private List<String> approve(String user, WorkflowEntry entry, boolean enable) throws DirectoryException {
        Workflow submitted = version(entry, true);
        if (!entry.missingApprovers.remove(user)) {
            checkWriter(user, entry.acl);
        }
        audit(user, "Workflow", submitted.getName(), "approve");
        if (entry.missingApprovers.isEmpty()) {
            entry.active = submitted;
            entry.submitted = null;
            entry.enabled = enable;
        }
        return new ArrayList<>(entry.missingApprovers);
    }

    private String executeWorkflow(String user, String workflowId, String trigger, Attributes variables)
            throws DirectoryException {
        WorkflowEntry entry = workflow(workflowId);
        Workflow active = version(entry, false);
        if (!entry.enabled) {
            throw new ObjectDisabledException("workflow " + active.getName() + " is disabled");
        }
        Boolean triggerEnabled = active.getTriggers().get(trigger);
        if (triggerEnabled == null) {
            throw new NotFoundException("Workflow " + active.getName() + " has no trigger " + trigger);
        }
        if (!triggerEnabled) {
            throw new WorkflowException("Trigger " + trigger + " is disabled", "WorkflowException.triggerDisabled");
        }
        String id = SituateFactory.getInstance().makeGUID();
        ObjectNode attrs = variables == null ? MAPPER.createObjectNode() : MAPPER.valueToTree(variables);
        attrs.put("id", id).put("name", active.getName()).put("workflowId", workflowId).put("queue", active.getQueue())
                .put("state", "new").put("trigger", trigger).put("started", System.currentTimeMillis());
        InstanceEntry instanceEntry = new InstanceEntry(attrs, new Acl(user, ADMINS));
        audit(user, "WorkflowInstance", active.getName(), "executeActionWorkflow");
        addLogRecord(instanceEntry, "Started by " + user + " through trigger " + trigger);
        instances.put(id, instanceEntry);
        return id;
    }

    private Object setState(String user, InstanceEntry entry, String state, String operation) throws DirectoryException {
        checkWriter(user, entry.acl);
        audit(user, "WorkflowInstance", entry.attrs.get("name").asText(), operation);
        entry.attrs.put("state", state);
        addLogRecord(entry, "State " + state + ", set by " + user);
        return null;
    }

    private String createGroup(String user, Group group) throws DirectoryException {
        for (Group other : groups.values()) {
            if (other.getName().equals(group.getName())) {
                throw new GroupException("A workflow group named " + group.getName() + " exists already");
            }
        }
        group.setId(SituateFactory.getInstance().makeGUID());
        group.setAcl(new Acl(user, ADMINS));
        audit(user, "WorkflowGroup", group.getName(), "create");
        groups.put(group.getId(), group);
        return group.getId();
    }

    /** The newest audit entries that match every criterion the entry has, up to the query's limit. */
    private AuditLogQueryResult auditEntries(AuditLogQuery query) {
        JsonNode criteria = query.getCriteria() == null ? MAPPER.createObjectNode() : MAPPER.valueToTree(query.getCriteria());
        List<Attributes> found = new ArrayList<>();
        for (int i = audit.size() - 1; i >= 0 && found.size() < query.getLimit(); i--) {
            ObjectNode entry = audit.get(i);
            boolean matches = true;
            for (Iterator<String> names = criteria.fieldNames(); names.hasNext();) {
                String criterion = names.next();
                matches &= !entry.has(criterion) || entry.get(criterion).asText().equals(criteria.get(criterion).asText());
            }
            if (matches) {
                found.add(attributes(entry));
            }
        }
        return new AuditLogQueryResult(found);
    }

    /** Counts the workflow instances by workflow name and state, as JSON text. */
    private String stats(JsonNode params) {
        String format = params.path("format").asText();
        if (!format.equals("json")) {
            return "{\"Error\":\"[400] No statistics in the format " + format + "\"}";
        }
        ObjectNode counts = MAPPER.createObjectNode();
        for (InstanceEntry entry : instances.values()) {
            String workflow = entry.attrs.get("name").asText();
            long started = entry.attrs.get("started").asLong() / 1000;
            if ((params.has("name") && !params.get("name").asText().equals(workflow))
                    || (params.has("start") && started < params.get("start").asLong())
                    || (params.has("stop") && started > params.get("stop").asLong())) {
                continue;
            }
            ObjectNode byState = counts.has(workflow) ? (ObjectNode) counts.get(workflow) : counts.putObject(workflow);
            String state = entry.attrs.get("state").asText();
            byState.put(state, byState.path(state).asInt() + 1);
        }
        return counts.toString();
    }

    private WorkflowEntry workflow(String id) throws NotFoundException {
        WorkflowEntry entry = workflows.get(id);
        if (entry == null) {
            throw new NotFoundException("No workflow " + id);
        }
        return entry;
    }

    private Workflow version(WorkflowEntry entry, boolean submitted) throws NotFoundException {
        Workflow workflow = submitted ? entry.submitted : entry.active;
        if (workflow == null) {
            throw new NotFoundException("No " + (submitted ? "submitted" : "active") + " version of the workflow");
        }
        return workflow;
    }

    private ObjectNode workflowAttrs(WorkflowEntry entry, Workflow workflow, String state) {
        return MAPPER.createObjectNode().put("id", workflow.getId()).put("name", workflow.getName())
                .put("queue", workflow.getQueue()).put("state", state).put("enabled", entry.enabled);
    }

    private InstanceEntry instance(String id) throws NotFoundException {
        InstanceEntry entry = instances.get(id);
        if (entry == null) {
            throw new NotFoundException("No workflow instance " + id);
        }
        return entry;
    }

    private Group group(String id) throws NotFoundException {
        Group group = groups.get(id);
        if (group == null) {
            throw new NotFoundException("No workflow group " + id);
        }
        return group;
    }

    private ObjectNode queueAttrs(String queue) {
        return MAPPER.createObjectNode().put("name", queue).put("paused", queues.get(queue));
    }

    private List<String> groupsOf(String user) {
        List<String> names = new ArrayList<>();
        users.get(user).get("groups").forEach(group -> names.add(group.asText()));
        return names;
    }

    private void checkWriter(String user, Acl acl) throws PermissionDeniedException {
        if (!acl.getOwner().equals(user) && !acl.getWriters().contains(user)
                && groupsOf(user).stream().noneMatch(acl.getWriters()::contains)) {
            throw new PermissionDeniedException(user + " may not write this entry of " + acl.getOwner());
        }
    }

    private void audit(String user, String entryClass, String entryName, String operation) {
        audit.add(MAPPER.createObjectNode().put("time", System.currentTimeMillis()).put("user", user)
                .put("entryClass", entryClass).put("name", entryName).put("op", operation));
    }

    private static void addLogRecord(InstanceEntry entry, String message) {
        entry.log.add(new WorkflowLogRecord(entry.log.size(), System.currentTimeMillis(), message));
    }

    private static Attributes attributes(ObjectNode attrs) {
        return MAPPER.convertValue(attrs, Attributes.class);
    }
}
