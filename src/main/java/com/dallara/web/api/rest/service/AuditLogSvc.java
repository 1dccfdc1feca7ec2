/*
 * JAX-RS contract mounted at /auditlog with one GET that consumes a JSON Attributes body and
 * produces JSON. The container supplies the servlet request and URI info, so an implementation can
 * reach the session and the query string.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/auditlog")
public interface AuditLogSvc
{
    /**
     * Query the audit log repository
     * 
     * @param req
     * @param uriInfo
     * @param attrs
     * @return
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response queryAuditRepo(@Context HttpServletRequest req, @Context UriInfo uriInfo, Attributes attrs);

}
