package com.dallara.web.utils;

import com.dallara.situate.Attributes;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.web.model.Link;

import javax.servlet.http.HttpSession;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Helpers shared by the resources
 */
public final class WebApiHelper {

    private WebApiHelper() {
    }

    /**
     * Check that the session has logged in
     * 
     * @throws NotAuthorizedException when it has not
     */
    public static boolean isSessionAuthenticated(HttpSession session) throws NotAuthorizedException {
        if (session == null || session.getAttribute("security") == null) {
            throw new NotAuthorizedException("Not authorized");
        }
        return true;
    }

    public static Link buildSelfLink(UriInfo uriInfo) {
        return buildResourceLink(uriInfo, null, "self");
    }

    public static Link buildResourceLink(UriInfo uriInfo, String id, String rel) {
        Link link = new Link();
        if (uriInfo == null) {
            return null;
        }
        UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder();
        if (id != null) {
            uriBuilder.path(id);
        }
        link.setRel(rel);
        link.setHref(uriBuilder.build());
        return link;
    }

    /**
     * Query the audit log for the entries that meet the criteria; the query keeps the criteria object itself
     */
    public static AuditLogQuery buildAuditLogQuery(String disposition, Attributes criteria) {
        return new AuditLogQuery(disposition, criteria);
    }
}
