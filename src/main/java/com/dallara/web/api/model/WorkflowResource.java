/*
 * JAXB root-element holder that pairs one Workflow with one Link for a REST reply; both stay null
 * until their setters run.
 */
package com.dallara.web.api.model;

import com.dallara.web.model.Link;
import com.dallara.wf.Workflow;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WorkflowResource
{
    private Workflow workflow;

    private Link link;

    public Workflow getWorkflow()
    {
        return workflow;
    }

    public void setWorkflow(Workflow workflow)
    {
        this.workflow = workflow;
    }

    public Link getLink()
    {
        return link;
    }

    public void setLink(Link link)
    {
        this.link = link;
    }

}
