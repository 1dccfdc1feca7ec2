package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;
import com.dallara.web.http.PATCH;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/workflowQueues") 
public interface WorkflowQueueSvc {
    public static final String RESOURCE_PATH_NAME = "workflowQueues";

    
    /**
     * Get resource for "/workflowQueues" target. This target is a list of all workflow queues
     * 
     * HTTP Method: GET
     * Consumes: None
     * Produces: application/json
     * Success Response: 200 Ok
     * 
     * @param servletRequest http servlet request
     * @return response a workflowQueues resource
     * @throws NotFoundException Returns a 404 if workflow queues are not found
     */
    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    Response getWorkflowQueues(@Context HttpServletRequest servletRequest, @Context UriInfo uriInfo);
    
 
    /**
     * Get resource for "/workflowQueues/{id}" target. This target is a single workflow queue
     * 
     * HTTP Method: GET
     * Consumes: None
     * Produces: application/json
     * Success Response: 200 Ok
     * 
     * @param headers the request headers
     * @param servletRequest http servlet request
     * @param id target id containing workflow queue information
     * @return response a workflowQueues resource
     * @throws NotFoundException if workflow queue is not found
     */
    @GET
    @Path("{id}")
    @Produces(value = MediaType.APPLICATION_JSON)
    Response getWorkflowQueue(@Context HttpHeaders headers, @Context HttpServletRequest servletRequest, @Context UriInfo uriInfo, @PathParam("id") String id);    
    
    
    @PATCH
    @Path("{id}")
    @Produces(value = MediaType.APPLICATION_JSON)
    Response pauseQueue(@Context HttpServletRequest servletRequest, @Context UriInfo uriInfo, @PathParam("id") String id, Attributes attrs);      
      
}
