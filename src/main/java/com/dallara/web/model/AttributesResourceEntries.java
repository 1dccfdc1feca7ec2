/*
 * Groups attribute resource entries under one link, as a mutable bean whose list is stored and
 * returned as given, without a copy.
 */
package com.dallara.web.model;

import java.util.List;

/**
 * A list of attribute resources and its link
 */
public class AttributesResourceEntries {

    /**
     * Null until set; entries are not checked or deduplicated.
     */
    private List<AttributesResourceEntry> attributesResourceEntries;

    private Link link;

    public List<AttributesResourceEntry> getAttributesResourceEntries() {
        return attributesResourceEntries;
    }

    public void setAttributesResourceEntries(List<AttributesResourceEntry> attributesResourceEntries) {
        this.attributesResourceEntries = attributesResourceEntries;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }
}
