/*
 * Pairs a workflow Group with its Acl and Link in an object fixed at construction; there are no
 * setters, and no argument is checked for null.
 */
package com.dallara.web.model;

import com.dallara.situate.Acl;
import com.dallara.wf.model.Group;

/**
 * A workflow group resource: the group, its acl and its link
 */
public class WorkflowGroupResponse {

    private final Group group;

    private final Acl acl;

    private final Link link;

    public WorkflowGroupResponse(Group group, Acl acl, Link link) {
        this.group = group;
        this.acl = acl;
        this.link = link;
    }

    public Group getGroup() {
        return group;
    }

    public Acl getAcl() {
        return acl;
    }

    public Link getLink() {
        return link;
    }
}
