package com.dallara.web.api.model;

import com.dallara.web.model.Link;

import java.util.List;

/**
 * Reply of a workflow approval: the approvals still required, and the workflow's link
 */
public class ApprovalResponse
{
    private List approvalRequirements;

    private Link link;

    public List getApprovalRequirements()
    {
        return approvalRequirements;
    }

    public void setApprovalRequirements(List approvalRequirements)
    {
        this.approvalRequirements = approvalRequirements;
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
