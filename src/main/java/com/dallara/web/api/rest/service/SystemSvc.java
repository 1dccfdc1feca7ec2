/*
 * Declares the JAX-RS contract under /system: two JSON GET endpoints for statistics and
 * properties, and a locator for any other single segment.
 */
package com.dallara.web.api.rest.service;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/system")
public interface SystemSvc {

    @GET
    @Path("statistics")
    @Produces({"application/json"})
    Response getServerStats(@Context HttpServletRequest request, @Context UriInfo uriInfo);

     @GET
     @Path("situate-properties")
     @Produces({"application/json"})
     Response getSituateProperties(@Context HttpServletRequest request, @Context UriInfo uriInfo);

    /**
     * With no HTTP method annotation this is a sub-resource locator, and the returned object's own
     * annotations handle the rest of the request.
     */
    @Path("{subResource}")
    Object findSubResource(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            @PathParam("subResource") String subResource);
}
