/* Stands in for the Situate client library: reads workflow documents. */
package com.dallara.wf.io;

import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;

import java.io.Reader;

public interface WorkflowIoHelper {

    Workflow loadWorkflow(Reader reader) throws WorkflowException;
}
