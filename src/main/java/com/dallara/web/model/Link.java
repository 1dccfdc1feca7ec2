package com.dallara.web.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

/**
 * A link to a resource, named by its relation to the resource that holds it
 */
public class Link {

    private static final ObjectMapper mapper = new ObjectMapper();

    private String rel;

    private URI href;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public URI getHref() {
        return href;
    }

    public void setHref(URI href) {
        this.href = href;
    }

    /**
     * The JSON form of the link, for responses that are built as text
     */
    @Override
    public String toString() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to write link as JSON", e);
        }
    }
}
