package com.dallara.web.model;

import com.dallara.situate.Attributes;

/**
 * A resource made of server attributes and its link
 */
public class AttributesResourceEntry {

    private Attributes attrs;

    private Link link;

    public Attributes getAttrs() {
        return attrs;
    }

    public void setAttrs(Attributes attrs) {
        this.attrs = attrs;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }
}
