/*
 * Generic JAXB root-element holder for a list of workflow entries of any type plus a link. The
 * list starts empty and is marshalled as an element through its getter.
 */
package com.dallara.web.api.model;

import com.dallara.web.model.Link;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WorkflowEntryWrapper<T>
{
    private List<T> workflows = new ArrayList<>();
    
    private Link link;

    @XmlElement
    public List<T> getWorkflows()
    {
        return workflows;
    }

    public void setWorkflows(List<T> workflows)
    {
        this.workflows = workflows;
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
