/*
 * Declares the JAX-RS contract for pending interact tasks under /workflowInteractTasks: an OPTIONS
 * call, a GET for one workflow's pending task by id, and a GET for all pending tasks.
 */
package com.dallara.web.api.rest.service;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/" + WorkflowInteractSvc.RESOURCE_PATH_NAME)
public interface WorkflowInteractSvc {
	public static final String RESOURCE_PATH_NAME = "workflowInteractTasks";

	@OPTIONS
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response options(@Context UriInfo uriInfo);

	/**
	 * Answers on /workflowInteractTasks/{id}; the path id is passed in as workflowId.
	 */
	@GET
	@Path("{id}")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getPendingInteractTaskForWorkflow(@Context HttpHeaders headers, 
			@Context HttpServletRequest httpRequest, 
			@Context UriInfo uriInfo,
			@PathParam("id") String workflowId
			);

	/**
	 * Has no sub-path, so it answers on /workflowInteractTasks itself.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getPendingInteractTasks(@Context HttpHeaders headers, 
		 	@Context HttpServletRequest httpRequest, 
		 	@Context UriInfo uriInfo
			);
}
