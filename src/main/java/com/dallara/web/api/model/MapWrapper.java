/*
 * JAXB root-element holder that pairs a list of untyped property maps with one link, so a reply
 * body can carry both.
 */
package com.dallara.web.api.model;

import com.dallara.web.model.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MapWrapper
{
    /**
     * Starts as an empty list, so the getter returns non-null until setProperties replaces it.
     */
    private List<Map> properties = new ArrayList<>();

    private Link link;

    public List<Map> getProperties()
    {
        System.out.println("getProperties here!!!!!!!!!!!!!!!!!!!");
        return properties;
    }

    public void setProperties(List<Map> properties)
    {
        this.properties = properties;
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
