/* Stands in for the Situate client library: one line of a workflow instance's log. */
package com.dallara.wf;

public class WorkflowLogRecord {

    private final int index;
    private final long time;
    private final String message;

    public WorkflowLogRecord(int index, long time, String message) {
        this.index = index;
        this.time = time;
        this.message = message;
    }

    public int getIndex() {
        return index;
    }

    public long getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }
}
