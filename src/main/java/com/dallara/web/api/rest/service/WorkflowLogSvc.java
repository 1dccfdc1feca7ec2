package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Resource for workflow audit logs. getWorkflowLogs is a GET whose unannotated Attributes
 * parameter is bound from the JSON request body. In getLogEntries, start is a primitive int, so an
 * absent start query parameter arrives as 0, and a non-numeric one is rejected by the runtime
 * before the method runs.
 */
@Path("/workflowLogs") 
public interface WorkflowLogSvc {

    /**
     * Get resource for "/workflowLogs" target. This target is a list of all workflow logs
     * 
     * HTTP Method: GET
     * Consumes: application/json
     * Produces: application/json
     * Success Response: 200 Ok
     * 
     * @param servletRequest http servlet request
     * @return response a workflowLogs resource
     * @throws NotFoundException Returns a 404 if workflow logs are not found
     */
    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(value = MediaType.APPLICATION_JSON)
    Response getWorkflowLogs(@Context HttpServletRequest servletRequest, @Context UriInfo uriInfo, @QueryParam("queryType") String queryType,  Attributes criteria);
    

    /**
     * Get the log entries of a workflow instance, starting at the given index.
     */
    @GET
    @Path("{workflowId}/{instanceId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    Response getLogEntries(@Context HttpServletRequest servletRequest, @Context UriInfo uriInfo, @PathParam("workflowId") String workflowId, @PathParam("instanceId") String instanceId, @QueryParam("start") int start);
      
}
