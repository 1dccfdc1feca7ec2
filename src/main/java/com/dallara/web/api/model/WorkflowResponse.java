package com.dallara.web.api.model;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.web.model.Link;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Base workflow response object holding server workflow data
 * 
 * Marshalling this instance will use the custom JSON method encodeJSON for compatibility
 * 
 */
@XmlRootElement
public class WorkflowResponse implements JSONSupport
{
    private Attributes attrs;
    
    private Acl acl;

    private Link link;

    /**
     * Any argument may be null. encodeJSON writes a null acl or link as an explicit null.
     */
    public WorkflowResponse(Attributes attrs, Acl acl, Link link)
    {
        this.attrs = attrs;
        this.acl = acl;
        this.link = link;
    }

    public Attributes getAttrs()
    {
        return attrs;
    }

    public void setAttrs(Attributes attrs)
    {
        this.attrs = attrs;
    }

    public Acl getAcl()
    {
        return acl;
    }

    public void setAcl(Acl acl)
    {
        this.acl = acl;
    }

    public Link getLink()
    {
        return link;
    }

    public void setLink(Link link)
    {
        this.link = link;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder json) throws NoJSONMappingException
    {
        // Keys are always written in the order attrs, acl, link. acl and link are always present,
        // as null when unset, so clients see a fixed shape.
        json.startObject();
        // attrs is appended as held, with no null check.
        json.append("attrs", getAttrs());
        if (acl != null)
        {
            json.append("acl", getAcl());
        } else
        {
            // a missing acl is encoded as an explicit null
            json.append("acl", null);
        }
        if (link != null)
        {
            json.append("link", getLink());
        } else
        {
            // a missing link is encoded as an explicit null
            json.append("link", null);
        }
        json.endObject();
        return json;
    }

}
