package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;
import com.dallara.web.api.rest.service.subresource.ExecutionResource;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Situate Workflow resource interface definition. Any and all resources are represented as JSON objects,
 * defined at the strings. The following data model is
 * 
 * <pre>
 * message = {
 * link: {
 *    self: &lt;link can be a URL, to a local relative address, or URI for embedded content&gt;,
 *   ...
 *   }
 *  }
 * </pre>
 * 
 */
@Path("/workflows")
public interface WorkflowSvc {
  // the name of the resource path to access the resource
  public static final String RESOURCE_PATH_NAME = "workflows";

  /**
   * Get a list of workflow resources. All workflow objects are returned.
   * 
   * @param httpRequest HTTP request object delivered to the WS actions
   * @param info set form the requested in the HTTP request
   * @param state the workflow state to filter from the list
   * @param queue the workflow queue to filter from the list
   * @param name the workflow name to filter from the list
   * @return a `200 Ok` part of the HTTP Response with and entity containing a list of workflow objects.
   * @throws WebApplicationException thrown for any error in retrieving workflow artifacts
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response getWorkflows(@Context HttpServletRequest httpRequest, 
                               @Context UriInfo info,
                               @QueryParam("state") String state,
                               @QueryParam("queue") String queue,
                               @QueryParam("name") String name);

  /**
   * Get the information associated with a single workflow resource, specified by the `id` URI parameter.
   * 
   * @param httpHeaders HTTP headers sent by client
   * @param httpRequest HTTP request which produced this action
   * @param info set from the HTTP request
   * @param id the unique identifier associated with the workflow object
   * @param state the state of the workflow whose information is being requested
   * @return a `200 Ok` part of the HTTP Response from which a JSON representation of the workflow is returned
   * @throws WebApplicationException thrown for any error in retrieving the workflow
   */
  @GET
  @Path("{id}")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response getWorkflow(@Context HttpHeaders httpHeaders, 
                              @Context HttpServletRequest httpRequest,
                              @Context UriInfo info, 
                              @PathParam("id") String id,
                              @QueryParam("state") String state);

  /**
   * Delete the workflow(s) associated with the URI path id parameter.
   * 
   * @param httpRequest the HTTP request delivered to __ object
   * @param info set from the HTTP request
   * @param state The workflow state that will be deleted <li>`queued` Workflow is queued for execution</li> <li>`running`
   * Workflow is being executed by runtime server</li> <li>`held` Workflow execution halted, pending some action</li> <li>`error`
   * Techincal problem caused workflow execution halt</li> <li>`terminate` Administrative action requested workflow to be terminated
   * (soft kill)</li> <li>`kill` Administrative action requested workflow to be killed (hard kill)</li> <li>`completed` Stable
   * workflow state meaning it was successfully executed (workflows do not normally exit in this state)</li> <li>`failed` Stable
   * workflow state meaning it did not successfully execute (workflows do not normally exit in this state)</li> <li>`*` All states
   * are deleted</li>
   * @throws WebApplicationException thrown for any error in deleting the workflow(s) from the server
   */
  @DELETE
  @Path("{id}")
  public Response deleteWorkflow(@Context HttpServletRequest httpRequest, @Context UriInfo info, @PathParam("id") String id, 
                                 @QueryParam("state") String state);

  /**
   * Submit a new workflow to the Situate server.
   * 
   * @param httpRequest the HTTP request delivered to __ object
   * @param info set from the HTTP request
   * @param wf the workflow attributes to submit
   * @return a `200 Ok` part of the HTTP Response from which a JSON representation of the workflow is returned
   * @throws WebApplicationException thrown for any error in submitting the workflow to the server
   */
  @POST
  @Consumes("application/json")
  @Produces("application/json")
  public Response submitWorkflow(@Context HttpServletRequest httpRequest, @Context UriInfo info, InputStream wf);

  /**
   * Approve a workflow held with approval query taskset reference.
   * 
   * @param httpRequest the HTTP request delivered to __ object
   * @param info set from the HTTP request
   * @param id the unique id of the held workflow
   * @param taskRefAttribs set of attributes representing the workflow property-menu value
   * @return a `200 Ok` part of the HTTP Response from which a JSON representation of the workflow is returned;
   * `400 BadRequst` is returned when improper information provided to service; `401 Not Authorized` is returned when no valid
   * user session is provided to the service; `403 Forbidden` is returned if the service detects the Situate server is not in a
   * licsensed state to operate; `500 Internal Server Error` is returned for any type of execution error processing the action
   * request
   */
  @PUT
  @Path("{id}")
  @Produces("application/json")
  public Response approveWorkflow(@Context HttpServletRequest httpRequest, @Context UriInfo info, @PathParam("id") String id, 
                                  Attributes taskRefAttribs);

  /**
   * Update the workflow resource. Possbile values of the "exec" parameter payload include, <li>apply - request Workflow manager to
   * load updated Workflow knowledge base</li> <li>execute - start a new workflow</li> <li>request - execute a workflow processing
   * action</li> <li>reorder - change position of workflow in schedule queue</li> <li>other execution actions supported include
   * `resetQueueProcessing`, `resetQueueCount`, `resetQueueKnowledgeBase` and `add`.
   * 
   * @param httpRequest the HTTP request delivered to __ object
   * @param info set from the HTTP request
   * @param id the unique id of the workflow
   * @param trigger the trigger to perform on the workflow <li>`terminate` Soft kill the workflow</li> <li>`kill` Hard kill
   * workflow</li> <li>`reschedule` Place in front of workflow queue </li> <li>`resume` Put back in execution mode status</li>
   * <li>`skip` Move to next ready, and runnable task on the current path </li> <li>`retry` Retry the current task the workflow is
   * working on </li>
   * @param postAttribs the data associated the workflow execution action
   * @return a `200 Ok` part of the HTTP Response from which a JSON representation of the workflow is returned
   * @throws WebApplicationException thrown for any error in processing the workflow(s)
   */
  @POST
  @Path("{id}")
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response execWorkflow(@Context HttpServletRequest httpRequest, @Context UriInfo info, @PathParam("id") String id, 
                               @QueryParam("trigger") String trigger, Attributes postAttribs);

  /**
   * Return an object representing an OPTIONS and the action supported by the workflow.
   * 
   * @param info set from the HTTP request
   * @return the OPTIONS and action(s) supported by the workflow resource, wrapped as a part of a HTTP Response.
   */
  @OPTIONS
  @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  public Response getOptions(@Context UriInfo info);

  /**
   * Sub-resource locator; the sub-path workflows/{id}/{subResource} is expanded to an "ExecutionResource".
   * 
   * @param httpRequest the HTTP request delivered to __ object
   * @param info set from the HTTP request
   * @param id the unique identifier for the workflow
   * @param resourceName the name of the sub-resouce target
   * @return interface to the sub-resource, "ExecutionResource" interface
   * @throws WebApplicationException thrown for any error in processing the workflow(s)
   */
  @Path("{id}/{subResource}")
  public ExecutionResource updateWorkflowResource(@Context HttpServletRequest httpRequest, @Context UriInfo info,
                                                  @PathParam("id") String id, @PathParam("subResource") String resourceName);
}
