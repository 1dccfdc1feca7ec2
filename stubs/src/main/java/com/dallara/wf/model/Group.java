/* Stands in for the Situate client library: a workflow group. */
package com.dallara.wf.model;

import com.dallara.situate.Acl;

public class Group {

    private String id;
    private String name;
    private String description;
    private Acl acl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Acl getAcl() {
        return acl;
    }

    public void setAcl(Acl acl) {
        this.acl = acl;
    }
}
