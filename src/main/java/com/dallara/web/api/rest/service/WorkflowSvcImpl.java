/*
 * Serves the /workflows REST resource: fetching, listing, deleting, executing, submitting and
 * approving workflows held in a per-session Directory, plus a sub-resource locator and an OPTIONS
 * reply. Apart from OPTIONS, each endpoint first requires an HTTP session whose "security"
 * attribute is set (the locator hands this check to WebApiHelper), then asks the injected
 * SituateLoginService for the Directory bound to that session id. Single-workflow operations
 * address the workflow by a name of the form /workflow:id="<id>" and run a named operation on it
 * through executeWait, while listing runs a directory search built from the query string.
 * Directory exceptions are translated into JAX-RS exceptions carrying matching HTTP statuses, and
 * the private link builders turn the request's UriInfo into Link objects for the response bodies.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.LicenseViolationException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.ObjectDisabledException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.TypeException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.web.api.model.ApprovalResponse;
import com.dallara.web.api.model.WorkflowResource;
import com.dallara.web.api.model.WorkflowResponse;
import com.dallara.web.api.rest.service.subresource.ExecutionResource;
import com.dallara.web.api.rest.service.subresource.TriggerSvcImpl;
import com.dallara.web.api.rest.service.subresource.WorkflowContainerSvcImpl;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.model.Link;
import com.dallara.web.utils.DirBuilder;
import com.dallara.web.utils.WebApiHelper;
import com.dallara.wf.Workflow;
import com.dallara.wf.io.WorkflowIoHelper;
import com.dallara.wf.io.WorkflowIoHelperImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handlers are mapped below /workflows; those with the {id} path take the workflow id from the
 * next path segment.
 */
@Path(value = "/workflows")
public class WorkflowSvcImpl implements WorkflowSvc {
	
	private static final Log log = LogFactory.getLog(WorkflowSvcImpl.class);
	/**
	 * Supplies the Directory for a session id; every endpoint answers 500 when it returns null.
	 */
	private final SituateLoginService sitDirectoryManager;
	/**
	 * Parses submitted workflow documents inside readWorkflowDocument.
	 */
	private final WorkflowIoHelper wfIoHelper;

	/**
	 * Both collaborators are required; a null for either fails construction with a 500-status
	 * WebApplicationException instead of failing on the first request.
	 */
	@Inject
	public WorkflowSvcImpl(final SituateLoginService dirManager, final WorkflowIoHelper wfIoHelper) {
		if (dirManager == null) {
			throw new WebApplicationException("Unable get workflow resource, dirManager object is null", Status.INTERNAL_SERVER_ERROR);
		}
		this.sitDirectoryManager = dirManager;
		if (wfIoHelper == null) {
			throw new WebApplicationException("Unable get workflow resource, wfIoHelper object is null", Status.INTERNAL_SERVER_ERROR);
		}	
		this.wfIoHelper = wfIoHelper;	
		log.debug("Instantiating WorkflowSvc...");
	}

	/**
	 * Loads one workflow by id and returns either its stored XML document or a JSON
	 * WorkflowResource, choosing the form from the first acceptable media type. A state of exactly
	 * "submitted" passes true to the directory "load" operation; any other value, or none, passes
	 * false.
	 */
	@Override
	@GET
	@Path(value = "{id}")
	@Produces({
		MediaType.APPLICATION_JSON, 
		MediaType.APPLICATION_XML }) 
	public Response getWorkflow(@Context HttpHeaders headers,
								@Context HttpServletRequest req,
								@Context UriInfo info,
								@PathParam(value = "id") String id,
								@QueryParam(value = "state") String state) {
		Directory dir;
		Boolean isSubmittedState = false;
		WorkflowResource workflowResource = null;
		Workflow workflow = null;
		
		// Checked before authentication, so an empty id answers 400 whether or not the session is
		// logged in.
		if (id == null || id.length() == 0) {
			throw new BadRequestException("Missing or invalid workflow id");
		}
		// HttpServletRequest.getSession() creates a session when none exists, so a client without
		// one gets a fresh session that lacks the "security" attribute and is rejected with 401.
		HttpSession session = req.getSession();
		if (session != null && session.getAttribute("security") != null) {
			dir = sitDirectoryManager.getDirectory(session.getId());
			if (dir == null) {
				log.error("Unable to get workflow resource, cannot connect to directory service");
				throw new InternalServerErrorException("Unable to get workflow resource, cannot connect to directory service"); 
			}
		} else {
			throw new NotAuthorizedException("Not authorized");
		}
		
		if (state != null) {
			// The comparison is case-sensitive, so "Submitted" yields false.
			isSubmittedState = state.equals("submitted");
		}
		
		try {
			// Builds the workflow's directory name, e.g. id 42 gives /workflow:id="42"; the id is
			// appended exactly as received.
			StringBuilder oDirName = new StringBuilder();
			oDirName.append("/workflow:id=\"");
			oDirName.append(id);
			oDirName.append("\"");
			// The load operation receives the state flag as its only argument, 10000 is passed as
			// the executeWait timeout argument, and the result is cast to Workflow.
			workflow = (Workflow) dir.executeWait(DirName.createFromString(oDirName.toString()), "load", new Object[] { isSubmittedState }, 10000);
		
			MediaType mediaType = null;
			// Only the first acceptable media type counts, so a client accepting application/json
			// before application/xml gets JSON.
			List<MediaType> mediaTypeList = headers.getAcceptableMediaTypes();
			if (mediaTypeList != null) {
				mediaType = mediaTypeList.get(0);
			}
			// A null load result is raised as the directory-layer NotFoundException so that the
			// handler below answers it with 404 as well.
			if (workflow == null) {
				throw new NotFoundException();
			}
			Response.ResponseBuilder ok = null;
			// XML clients get the stored workflow document, everyone else the JSON resource
			if (mediaType != null && mediaType.getSubtype().equals("xml")) {
				StringWriter strWriter = new StringWriter();
				// The workflow is serialised into a string by the static store helper, and that
				// text becomes the response entity.
				WorkflowIoHelperImpl.store(workflow, strWriter);
				ok = Response.ok(strWriter.toString());
			} else {
				workflowResource = new WorkflowResource();
				// No id is passed, so the href is the request's own absolute path, and the
				// workflow name is used as the link's rel.
				workflowResource.setLink(buildResourceLink(info, null, workflow.getName()));
				workflowResource.setWorkflow(workflow);
				ok = Response.ok(workflowResource);
			}
			return ok.build();
		} catch (NotFoundException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to get list of workflows, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to get list of workflows, " + ex.getMessage());
			}
			// Fully qualified because the simple name NotFoundException already refers to the
			// imported directory exception.
			throw new javax.ws.rs.NotFoundException("Unable to get workflow resource. " + ex.getMessage());
		} catch (Exception ex) {
			log.error("Unable to get workflow resource. " + ex.getMessage(), ex);
			throw new InternalServerErrorException("Unable to get workflow resource. " + ex.getMessage());
		}
	}

	/**
	 * Searches the directory for workflows matching the query string and returns a JSON object
	 * with a self link and a workflows array. The state, queue and name parameters are not read
	 * one by one; DirBuilder receives the whole query-parameter map, and queue is read again from
	 * that map inside the loop.
	 */
	@Override
	@GET
	@Produces({
		MediaType.APPLICATION_JSON 
	})
	public Response getWorkflows(@Context HttpServletRequest req,
								@Context UriInfo info,
								@QueryParam(value = "state") String state,
								@QueryParam(value = "queue") String queue,
								@QueryParam(value = "name") String name) {
		Directory dir;
		DirectoryEnumeration de;
		List<WorkflowResponse> workflowResponseList = new ArrayList<WorkflowResponse>();
		String workflowsJSON = null;
		Link link = null;

		HttpSession session = req.getSession();
		if (session != null && session.getAttribute("security") != null) {
			dir = sitDirectoryManager.getDirectory(session.getId());
			if (dir == null) {
				log.error("Unable to get list of workflows, cannot connect to directory service");
				throw new InternalServerErrorException("Unable to get list of workflows, cannot connect to directory service"); 
			}
		} else {
			throw new NotAuthorizedException("Not authorized");
		}

		try {
			log.debug("Number of query params found: " + info.getQueryParameters().size());
			// The search name is derived by DirBuilder from the "/workflow" base and every query
			// parameter; the built string is logged at info level on each request.
			DirBuilder dirBuilder = DirBuilder.create("/workflow", info.getQueryParameters());
			log.info("DirBuilder: " + dirBuilder.build());
			de = dir.search(DirName.createFromString(dirBuilder.build()), false, new String[] {});
			log.debug("=== Getting list of workflows in domain: " + dir.getLoginPrincipal().getSituateDomain());
			log.debug("directory: " + dirBuilder.toString());
			
			// The output has the shape {"link": self link, "workflows": [...]}, and both members
			// are appended only after the loop has finished.
			JSONUtils.JBuilder jsonWriter = JSONUtils.create();
			Attributes attributes;
			jsonWriter.startObject();
			while (de.next()) {
				// The id lives in the entry's directory name rather than in its attributes, so it
				// is copied into the attribute set handed to WorkflowResponse.
				Any id = de.getName().getAttribute("id");
				attributes = de.getAttributes();
				attributes.setAttribute("id", id);
	
				// Builtin workflows are only listed when a queue is requested explicitly
				if (info.getQueryParameters().getFirst("queue") == null) {
					Any queueAttribute = attributes.getAttribute("queue");
					if (queueAttribute != null && queueAttribute.getString().equals("Builtin")) {
						continue;
					}
				}

				// A missing name attribute falls back to "unknown", which becomes the rel of that
				// entry's link.
				Any a = attributes.getAttribute("name");
				String nameRef = "unknown";
				if (a != null) {
					nameRef = a.getString();
				}
				// The entry link appends the id to the request path, e.g. /workflows with id 42
				// gives /workflows/42.
				link = buildResourceLink(info, id.getString(), nameRef);
				workflowResponseList.add(new WorkflowResponse(
						attributes,
						de.getAcl(),
						link));
			}
			jsonWriter.append("link", buildSelfLink(info));
			jsonWriter.append("workflows", workflowResponseList);
			jsonWriter.endObject();
			workflowsJSON = jsonWriter.toString();
		} catch (DirectoryException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to get list of workflows, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to get list of workflows, " + ex.getMessage());
			}
			throw new InternalServerErrorException(ex.getCause());
		} catch (Exception ex) {
			log.error("Runtime exception: " + ex.getMessage(), ex);
			throw new InternalServerErrorException(ex.getCause());
		}
		return Response.ok(workflowsJSON).build();
	}
	
	/**
	 * Deletes a workflow through the directory "delete" operation and answers 204 with no body. As
	 * in getWorkflow, a state of exactly "submitted" passes true to the operation and anything
	 * else passes false.
	 */
	@Override
	@DELETE
	@Path(value = "{id}")
	public Response deleteWorkflow(@Context HttpServletRequest req,
	        					   @Context UriInfo info,
		       					   @PathParam(value = "id") String id,
		       					   @QueryParam(value = "state") String state) {
		Directory dir;
		Boolean isSubmittedState = false;
		Response.ResponseBuilder res = null;
		
		if (id == null || id.length() == 0) {
			throw new BadRequestException("Unable to delete, missing or invalid workflow id");
		}
		HttpSession session = req.getSession();
		if (session != null && session.getAttribute("security") != null) {
			dir = sitDirectoryManager.getDirectory(session.getId());
			if (dir == null) {
				log.error("Unable to delete workflows resource, cannot connect to directory service");
				throw new InternalServerErrorException("Unable to delete workflows resource, cannot connect to directory service"); 
			}
		} else {
			throw new NotAuthorizedException("Not authorized");
		}
		
		if (state != null) {
			isSubmittedState = state.equals("submitted");
		}

		try {
			StringBuilder oDirName = new StringBuilder();
			oDirName.append("/workflow:id=\"");
			oDirName.append(id);
			oDirName.append("\"");
			// The operation's return value is ignored; only a normal return counts as success.
			dir.executeWait(DirName.createFromString(oDirName.toString()), "delete", new Object[] { isSubmittedState }, 10000);
			res = Response.noContent();
		} catch (PermissionDeniedException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to delete workflows resource, permission denied. " + ex.getMessage(), ex);
			} else {
				log.error("Unable to delete workflows resource, " + ex.getMessage());
			}
			throw new ForbiddenException("Unable to delete workflows resource, permission denied");
		} catch (NotFoundException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to delete workflows resource, workflow not found. " + ex.getMessage(), ex);
			} else {
				log.error("Unable to delete workflows resource, workflow not found. " + ex.getMessage());
			}
			throw new javax.ws.rs.NotFoundException("Unable to delete workflows resource, not found");
		} catch (DirectoryException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to delete workflows resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to delete workflows resource, " + ex.getMessage());
			}
			throw new InternalServerErrorException(ex.getMessage());
		} catch (Exception ex) {
			log.error("Unable to delete workflows resource, " + ex.getMessage(), ex);
			throw new InternalServerErrorException("Unable to delete workflows resource, " + ex.getMessage());
		}
		return res.build();
	}
	
	/**
	 * Fires the named trigger on a workflow and answers 201 with a JSON body holding the new
	 * instance id, a self link and a link to that instance. Both id and trigger must be non-empty,
	 * while the request body is optional and is handed to the directory as is, null included.
	 */
	@Override
	@POST
	@Path(value = "{id}")
	@Produces({
		MediaType.APPLICATION_JSON, 
		MediaType.APPLICATION_XML })
	public Response execWorkflow(@Context HttpServletRequest req,
								 @Context UriInfo info,
								 @PathParam(value = "id") String id,
								 @QueryParam(value = "trigger") String trigger,
								 Attributes variableSet) {
		Directory dir;
		Response.ResponseBuilder res = null;
		String workflowInstanceId;

		if (id == null || id.length() == 0) {
			log.debug("Unable to execute workflow, missing or invalid workflow id");
			throw new BadRequestException("Unable to execute workflow, missing or invalid workflow id");
		}
		
		// The trigger is mandatory; null and the empty string are both rejected with 400.
		if (trigger == null || trigger.length() == 0) {
			log.debug("Unable to execute workflow, missing or invalid trigger");
			throw new BadRequestException("Unable to execute workflow, missing or invalid trigger");
		}
		
		// The body is serialised only for the debug log, yet the string is built even when debug
		// is off because the concatenation is evaluated before log.debug is called; a mapping
		// failure is logged and otherwise ignored.
		if (variableSet != null) {
			try {
				log.debug("Passing a variable set to trigger, via Attributes: " + variableSet.toJSON());
			} catch (NoJSONMappingException ex) {
				log.error("Unable to call toJSON on Attributes.");
			}	
		}
		
		HttpSession session = req.getSession();
		if (session != null && session.getAttribute("security") != null) {
			dir = sitDirectoryManager.getDirectory(session.getId());
			if (dir == null) {
				log.error("Unable to execute workflow, cannot connect to directory service");
				throw new InternalServerErrorException("Unable to execute workflow, cannot connect to directory service"); 
			}
		} else {
			throw new NotAuthorizedException("Not authorized");
		}

		try {
			StringBuilder oDirName = new StringBuilder();
			oDirName.append("/workflow:id=\"");
			oDirName.append(id);
			oDirName.append("\"");

			DirName workflowName = DirName.createFromString(oDirName.toString());
			// executeActionWorkflow receives the trigger name and the variable set, and its result
			// is cast to String as the instance id; another return type fails the cast and ends in
			// the 500 catch-all.
			workflowInstanceId = (String) dir.executeWait(workflowName, "executeActionWorkflow", new Object[] { trigger, variableSet }, 10000);
			
			JSONUtils.JBuilder jsonWriter = JSONUtils.create();
			jsonWriter.startObject();
			jsonWriter.append("id", workflowInstanceId);
			jsonWriter.append("self", buildSelfLink(info));
			jsonWriter.append("workflowInstances", buildWorkflowInstanceResourceLink(info, workflowInstanceId, "workflow instance resource"));
			jsonWriter.endObject();
			res = Response.status(Status.CREATED);
			res.entity(jsonWriter.toString());
		} catch (PermissionDeniedException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to execute workflow, permission denied. " + ex.getMessage(), ex);
			} else {
				log.error("Unable to execute workflow, " + ex.getMessage());
			}
			throw new ForbiddenException("Unable to execute workflow, permission denied");
		} catch (WorkflowException ex) {			
			if (log.isDebugEnabled()) {
				log.error("Unable to execute workflow, " + ex.getLocalizedMessage(), ex);
			} else {
				log.error("Unable to execute workflow, " + ex.getLocalizedMessage());
			}
			if (ex != null && ex.getUserMessageKey().equals("WorkflowException.triggerDisabled")) {
				throw new ForbiddenException(ex.getLocalizedMessage());
			} else {
				throw new InternalServerErrorException(ex.getLocalizedMessage());
			}
		} catch (NotFoundException ex) {			
			if (log.isDebugEnabled()) {
				log.error("Unable to execute workflow, not found. " + ex.getMessage(), ex);
			} else {
				log.error("Unable to execute workflow, not found. " + ex.getMessage());
			}
			throw new javax.ws.rs.NotFoundException("Unable to execute workflow, workflow or trigger not found");
		} catch (ObjectDisabledException ex) {		
			if (log.isDebugEnabled()) {
				log.error("Unable to execute workflow, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to execute workflow, " + ex.getMessage());
			}
			throw new ForbiddenException("Unable to execute workflow, " + ex.getMessage());
		} catch (DirectoryException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to execute workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to execute workflow resource, " + ex.getMessage());
			}
			throw new InternalServerErrorException(ex.getMessage());
		} catch (Exception ex) {
			log.error("Unable to execute workflow, " + ex.getMessage(), ex);
			throw new InternalServerErrorException("Unable to execute workflow, " + ex.getMessage());
		}
		return res.build();
	}

	/**
	 * Creates a workflow from a JSON request body and answers 201 with a Link to the new resource.
	 * readWorkflowDocument parses the body and supplies a GUID when the document has no id, and
	 * the directory "submit" operation on the /workflow: name is then called with the workflow as
	 * its only argument.
	 */
	@Override
	@POST
	@Consumes({
		MediaType.APPLICATION_JSON 
	})
	@Produces({
		MediaType.APPLICATION_JSON 
	})
	public Response submitWorkflow(@Context HttpServletRequest req, 
								   @Context UriInfo info, 
								   InputStream stream) {
		Directory dir;
		Response.ResponseBuilder res = null;
		
		// Runs before the session check, so a request without a body gets 400 even when it is not
		// logged in.
		if (stream == null) {
			throw new BadRequestException("Unable to submit workflow, input is invalid");
		}
		
		HttpSession session = req.getSession();
		if (session != null && session.getAttribute("security") != null) {
			dir = sitDirectoryManager.getDirectory(session.getId());
			if (dir == null) {
				log.error("Unable to submit workflow, cannot connect to directory service");
				throw new InternalServerErrorException("Unable to submit workflow, cannot connect to Situate domain"); 
			}
		} else {
			throw new NotAuthorizedException("Not authorized");
		}
		
		try {
			Workflow wf = readWorkflowDocument(stream);
			((Integer) dir.executeWait(DirName.createFromString("/workflow:"), "submit", new Object[] { wf }, 10000)).intValue();
			// The id is non-empty here because readWorkflowDocument fills in a GUID when needed,
			// so the href is the request path plus that id, e.g. /workflows/<guid>.
			Link link = buildResourceLink(info, wf.getId(), "workflow resource");
			res = Response.status(Status.CREATED);
			res.entity(link);
		} catch (LicenseViolationException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to submit workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to submit workflow resource, " + ex.getMessage());
			}
			throw new ForbiddenException("Unable to submit workflow. " + ex.getLocalizedMessage(req.getLocale()));
		} catch (PermissionDeniedException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to submit workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to submit workflow resource, " + ex.getMessage());
			}
			throw new ForbiddenException("Unable to submit workflow, not authorized. " + ex.getMessage());
		} catch (WorkflowException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to submit workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to submit workflow resource, " + ex.getMessage());
			}
			throw new BadRequestException("Unable to submit workflow, " + ex.getLocalizedMessage(req.getLocale()));
		} catch (DirectoryException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to submit workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to submit workflow resource, " + ex.getMessage());
			}
			throw new BadRequestException("Unable to submit workflow, " + ex.getMessage());
		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to submit workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to submit workflow resource, " + ex.getMessage());
			}
			throw new InternalServerErrorException("Unable to submit workflow, " + ex.getMessage());
		} 
		return res.build();
	}
	
	/**
	 * Runs the directory "approve" operation on one workflow and returns an ApprovalResponse
	 * holding a link and the list of outstanding approval requirements. The optional body may
	 * carry an enableWorkflow attribute; without it, true is passed to the operation.
	 */
	@Override
	@PUT
	@Path(value = "{id}")
	@Produces({
		MediaType.APPLICATION_JSON, 
		MediaType.APPLICATION_XML })
	public Response approveWorkflow(@Context HttpServletRequest req, 
								    @Context UriInfo info,
								    @PathParam(value = "id") String id,
								    Attributes variableSet) {
		Directory dir;
		boolean enableWorkflow = true;
		Response.ResponseBuilder res = null;

		if (id == null || id.length() == 0) {
			log.debug("Unable to approve workflow, missing or invalid workflow id");
			throw new BadRequestException("Unable to approve workflow, missing or invalid workflow id");
		}

		if (variableSet != null) {
			try {
				// toJSON runs before the attribute lookup, so a NoJSONMappingException skips
				// reading enableWorkflow and leaves it true.
				log.debug("Passing a variable set to trigger, via Attributes: " + variableSet.toJSON());
				Any var = null;
				// A body of {"enableWorkflow": false} passes false; a value getBoolean cannot read
				// raises TypeException, which is logged as a warning and keeps the default true.
				if ((var = variableSet.getAttribute("enableWorkflow")) != null) {
					enableWorkflow = var.getBoolean();
				}
			} catch (NoJSONMappingException ex) {
				log.error("Unable to call toJSON on Attributes.");
			} catch (TypeException ex) {
				log.warn("Invalid attribute passed to approve workflow");
			}	
		}
		
		HttpSession session = req.getSession();
		if (session != null && session.getAttribute("security") != null) {
			dir = sitDirectoryManager.getDirectory(session.getId());
			if (dir == null) {
				log.error("Unable to approve workflow, cannot connect to directory service");
				throw new InternalServerErrorException("Unable to approve workflow, cannot connect to Situate domain");
			}
		} else {
			throw new NotAuthorizedException("Not authorized");
		}

		try {
			StringBuilder oDirName = new StringBuilder();
			oDirName.append("/workflow:id=\"");
			oDirName.append(id);
			oDirName.append("\"");
			DirName workflowName = DirName.createFromString(oDirName.toString());
			// The result is taken as a raw List of approval requirements and placed in the
			// response unchanged, null included.
			List approvalRequirements = (List) dir.executeWait(workflowName, 
																"approve",
																new Object[] { enableWorkflow }, 
																10000);
			// No id is appended because the request path already ends with the workflow id, so
			// /workflows/42 stays /workflows/42.
			Link link = buildResourceLink(info, null, "workflow resource");
			ApprovalResponse approvalResponse = new ApprovalResponse();
			approvalResponse.setLink(link);
			approvalResponse.setApprovalRequirements(approvalRequirements);
			// Outstanding approval requirements mean the workflow is not approved yet
			res = Response.status(Status.CREATED);
			// A null or empty list keeps 201, while a list with, say, two entries switches the
			// status to 200.
			if (approvalRequirements != null && approvalRequirements.size() > 0) {
				res = Response.status(Status.OK);
			}
			res.entity(approvalResponse);
		} catch (LicenseViolationException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to approve workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to approve workflow resource, " + ex.getMessage());
			}
			throw new ForbiddenException("Unable to approve workflow. " + ex.getLocalizedMessage(req.getLocale()));
		} catch (PermissionDeniedException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to approve workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to approve workflow resource, " + ex.getMessage());
			}
			throw new ForbiddenException("Unable to approve workflow, not authorized. " + ex.getMessage());
		} catch (NotFoundException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to approve workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to approve workflow resource, " + ex.getMessage());
			}
			throw new javax.ws.rs.NotFoundException("Unable to approve workflow, " + ex.getMessage());
		} catch (DirectoryException ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to approve workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to approve workflow resource, " + ex.getMessage());
			}
			throw new BadRequestException("Unable to approve workflow, " + ex.getMessage());
		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.error("Unable to approve workflow resource, " + ex.getMessage(), ex);
			} else {
				log.error("Unable to approve workflow resource, " + ex.getMessage());
			}
			throw new InternalServerErrorException("Unable to approve workflow, " + ex.getMessage());
		} 
		return res.build();
	}

	/**
	 * Returns the object that handles a named child resource of a workflow, bound to the caller's
	 * Directory and the workflow id. Only "triggers" and "workflowContainer" are recognised,
	 * matched case-sensitively; any other name answers 404.
	 */
	@Override
	public ExecutionResource updateWorkflowResource(HttpServletRequest req, UriInfo info, String id, String resourceName) {
		Directory dir;
				
		if (id == null || id.length() == 0) {
			log.debug("Unable to update workflow trigger, missing or invalid workflow id");
			throw new BadRequestException("Unable to update workflow trigger, missing or invalid workflow id");
		}
		
		if (resourceName == null || resourceName.length() == 0) {
			log.debug("Unable to update workflow resource, missing or invalid resource name");
			throw new BadRequestException("Unable to update workflow resource, missing or invalid resource name");
		}
		
		HttpSession session = req.getSession();
		// Authentication is handed to WebApiHelper instead of the inline security-attribute test
		// the other endpoints use, and its return value is not read here.
		WebApiHelper.isSessionAuthenticated(session);
		dir = sitDirectoryManager.getDirectory(session.getId());
		if (dir == null) {
			log.error("Unable to update workflow trigger, cannot connect to directory service");
			throw new InternalServerErrorException("Unable to update workflow trigger, cannot connect to Situate domain");
		}
		
		if (resourceName.equals("triggers")) {
			return new TriggerSvcImpl(dir, id);
		} else if (resourceName.equals("workflowContainer")) {
			return new WorkflowContainerSvcImpl(dir, id);
		} else {
			throw new javax.ws.rs.NotFoundException("Not Found, unable to find workflow sub resource");
		}
	}
	
	/**
	 * Answers 204 with an Allow header naming DELETE, GET, POST, OPTIONS and PUT; the status set
	 * by ok() is replaced by NO_CONTENT before building, and no body is written.
	 */
	@Override
	@OPTIONS
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getOptions(@Context UriInfo info){
		if(info == null){
			throw new InternalServerErrorException("Unable to obtain OPTIONS, uriInfo is null");
		}
		log.debug("Getting options for service: " + this.getClass().getSimpleName());
		Response.ResponseBuilder res = Response.ok().status(Status.NO_CONTENT);
		res.allow("DELETE", "GET", "POST", "OPTIONS", "PUT");
		return res.build();
	}
	
	/**
	 * Produces a Link with rel "self" pointing at the absolute request path, which excludes query
	 * parameters; the list and execute responses use it.
	 */
	public Link buildSelfLink(UriInfo info) {
		Link resLink = new Link();
		UriBuilder uriBuilder = info.getAbsolutePathBuilder();
		resLink.setRel("self");
		resLink.setHref(uriBuilder.build());
		return resLink;
	}
	
	/**
	 * Builds a Link whose href is the absolute request path, extended by id as one more path
	 * segment when id is non-null, with the given text as rel. Returns null when info is null.
	 */
	private Link buildResourceLink(UriInfo info, String id, String rel) {
		Link resourceLink = new Link();
		if (info == null) {
			return null;
		}
		UriBuilder uriBuilder = info.getAbsolutePathBuilder();
		if (id != null) {
			uriBuilder.path(id);
		}
		resourceLink.setRel(rel);
		resourceLink.setHref(uriBuilder.build());
		return resourceLink;
	}

	/**
	 * Builds a Link under the application base URI at workflowInstances/<instanceId>; with a null
	 * instanceId the href is the bare base URI. Returns null when info is null.
	 */
	private Link buildWorkflowInstanceResourceLink(UriInfo info, String instanceId, String rel) {
		Link resourceLink = new Link();
		if (info == null) {
			return null;
		}
		UriBuilder uriBuilder = info.getBaseUriBuilder();
		if (instanceId != null) {
			uriBuilder.path("workflowInstances");
			uriBuilder.path(instanceId);
		}
		resourceLink.setRel(rel);
		resourceLink.setHref(uriBuilder.build());
		return resourceLink;
	}

	/**
	 * Parses a workflow document from the request body with the injected IO helper, closes the
	 * reader, and gives the workflow a GUID from SituateFactory when its id is null or empty. A
	 * null result from the helper is returned as null.
	 */
	private Workflow readWorkflowDocument(InputStream stream) throws DirectoryException {
		Reader reader = new InputStreamReader(stream);
		Workflow wf = wfIoHelper.loadWorkflow(reader);
		// Closing the InputStreamReader also closes the request stream; a close failure is only
		// logged because the workflow has already been read.
		try {
			reader.close();
		} catch (IOException ex) {
			log.warn("Failed to close reader");
		}			
		// Workflows submitted without an id get a freshly generated one
		if (wf != null && (wf.getId() == null || wf.getId().isEmpty())) {
			wf.setId(SituateFactory.getInstance().makeGUID());
		}
		return wf;
	}
}
