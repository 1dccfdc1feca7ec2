/* Stands in for the Situate client library: a workflow operation failed; the key names the reason. */
package com.dallara.situate.wf;

import com.dallara.situate.DirectoryException;

public class WorkflowException extends DirectoryException {

    private final String userMessageKey;

    public WorkflowException(String message, String userMessageKey) {
        super(message);
        this.userMessageKey = userMessageKey;
    }

    public String getUserMessageKey() {
        return userMessageKey;
    }
}
