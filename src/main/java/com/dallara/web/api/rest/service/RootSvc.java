package com.dallara.web.api.rest.service;

import com.dallara.web.model.Link;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Root resource contract for CORS pre-flight replies and self links. Neither method carries an
 * HTTP method annotation here.
 */
@Path("/")
public interface RootSvc
{
    /**
     * Respond to a CORS pre-flight request
     * 
     * @param uriInfo
     * 
     * @return
     */
    public Response options(@Context UriInfo uriInfo);

    
    /**
     * Build a link object for use in JSON response
     * 
     * @param uriInfo
     * @return
     */
    public Link buildSelfLink(UriInfo uriInfo);
 
}
