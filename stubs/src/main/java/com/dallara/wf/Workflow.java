/* Stands in for the Situate client library: a workflow document; triggers map each name to its enabled state. */
package com.dallara.wf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Workflow {

    private String id;
    private String name;
    private String queue = "Default";
    private Map<String, Boolean> triggers = new LinkedHashMap<>();
    private List<String> approvers = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public Map<String, Boolean> getTriggers() {
        return triggers;
    }

    public void setTriggers(Map<String, Boolean> triggers) {
        this.triggers = triggers;
    }

    public List<String> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<String> approvers) {
        this.approvers = approvers;
    }
}
