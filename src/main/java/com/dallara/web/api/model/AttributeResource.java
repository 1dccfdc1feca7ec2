/*
 * Holds a raw map of attribute values with its link, as a mutable bean whose fields are stored and
 * returned as given.
 */
package com.dallara.web.api.model;

import com.dallara.web.model.Link;

import java.util.Map;

/**
 * A resource made of attribute values and its link
 */
public class AttributeResource
{
    /**
     * Raw Map, so neither keys nor values are type-checked.
     */
    private Map attrs;

    private Link link;

    public Map getAttrs()
    {
        return attrs;
    }

    public void setAttrs(Map attrs)
    {
        this.attrs = attrs;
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
