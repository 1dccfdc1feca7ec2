/*
 * JAX-RS contract mounted at /license with one GET that returns license information as JSON. The
 * container supplies the servlet request and URI info.
 */
package com.dallara.web.api.rest.service;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/license")
public interface LicenseSvc
{
    /**
     * Return the license information 
     * 
     * @param req
     * @param uriInfo
     * @return
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLicenseInfo(@Context HttpServletRequest req, @Context UriInfo uriInfo);

}
