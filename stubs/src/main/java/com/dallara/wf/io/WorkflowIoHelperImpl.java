/* Stands in for the Situate client library: reads a workflow's JSON document and writes its XML one. */
package com.dallara.wf.io;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class WorkflowIoHelperImpl implements WorkflowIoHelper {

    @Override
    public Workflow loadWorkflow(Reader reader) throws WorkflowException {
        try {
            return JSONUtils.MAPPER.readValue(reader, Workflow.class);
        } catch (IOException e) {
            throw new WorkflowException("Not a workflow document: " + e.getMessage(), "WorkflowException.badDocument");
        }
    }

    public static void store(Workflow workflow, Writer writer) throws XMLStreamException {
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        xml.writeStartDocument();
        xml.writeStartElement("workflow");
        xml.writeAttribute("id", workflow.getId());
        xml.writeAttribute("name", workflow.getName());
        xml.writeAttribute("queue", workflow.getQueue());
        for (Map.Entry<String, Boolean> trigger : workflow.getTriggers().entrySet()) {
            xml.writeEmptyElement("trigger");
            xml.writeAttribute("name", trigger.getKey());
            xml.writeAttribute("enabled", String.valueOf(trigger.getValue()));
        }
        for (String approver : workflow.getApprovers()) {
            xml.writeStartElement("approver");
            xml.writeCharacters(approver);
            xml.writeEndElement();
        }
        xml.writeEndElement();
        xml.writeEndDocument();
        xml.close();
    }
}
