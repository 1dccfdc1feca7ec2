package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;
import com.dallara.situate.UserPrompt2;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * @summary endpoint for retrieving and managing workflow instance(s).
 * @tag Workflow Instance
 */

@Path("/" + WorkflowInstanceSvc.RESOURCE_PATH_NAME)
public interface WorkflowInstanceSvc
{
  public static final String RESOURCE_PATH_NAME = "workflowInstances";

  /**
   * @summary Get all workflow instance that match the optional query parameters.
   * @param state
   *          Optional query parameter to filter workflows by state:
   *          - /workflowInstances?state=new
   *          - /workflowInstances?state=confirmed
   * @param queue
   *          Optional query parameter to filter workflows by queue name:
   *          - /workflowInstances?queue=Building42OutsideTowingEngineer
   * @return Response
   */
  @GET
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response getWorkflowInstances(@Context HttpServletRequest request, @Context UriInfo uriInfo, @QueryParam("state") String state,
      @QueryParam("queue") String queue);

  /**
   * @summary Get an existing workflow instance
   * @param id
   *          Workflow instance id
   * @return Response
   */
  @GET
  @Path("{id}")
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  public Response getWorkflowInstance(@Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("id") String id,
      @QueryParam("state") String state);

  /**
   * @summary Confirm an existing workflow instance
   * @param id
   *          Workflow instance id.
   * @return Response
   */
  @DELETE
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response confirmWorkflowInstance(@Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("id") String id);

  /**
   * @summary Cancel an existing workflow instance
   * @param id
   *          Workflow instance id
   * @return Response
   */
  @PUT
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response cancelWorkflowInstance(@Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("id") String id);

  /**
   * @summary Acknowledge an existing workflow instance
   * @param id
   *          Workflow instance id
   * @param response
   *          JavaScript function name as a query parameter - /ack?response=jsFunctionName
   * @param attrs
   *          JSON response to workflow instance
   * @return Response
   */
  @PUT
  @Path("{id}/ack")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response ackWorkflowInstance(@Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("id") String id,
      @QueryParam("response") String response, Attributes attrs);

  /**
   * Answers OPTIONS on the collection root only; no id path is bound.
   */
  @OPTIONS
  @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
  Response options(@Context UriInfo uriInfo);

  /**
   * start is a primitive int, so JAX-RS supplies 0 when the query parameter is absent and rejects
   * a non-numeric value. Note that on this resource DELETE on an id confirms the instance rather
   * than removing it, and PUT on an id cancels it.
   */
  @GET
  @Path("{id}/log-entries")
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  public Response getLogEntries(@Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("id") String id, @QueryParam("start") int start);

  /**
   * Gets user prompts associated with workflow instance.
   */
  @GET
  @Path("{id}/user-prompts")
  @Produces(MediaType.APPLICATION_JSON)
  Response getUserPrompts(@Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("id") String id);

  /**
   * Updates user prompts associated with workflow instance.
   *
   * Workflow instance record gets updated with user prompts provided as a part of request body.
   */
  @PUT
  @Path("{id}/user-prompts")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  Response setUserPrompts(@Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("id") String id, UserPrompt2 userPrompts);

}
