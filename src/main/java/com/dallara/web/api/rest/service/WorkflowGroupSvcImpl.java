/*
 * Serves the /workflowGroups REST resource, which reads, lists, deletes and creates workflow
 * groups through a directory service tied to the caller's HTTP session. Each working handler runs
 * the same sequence. It validates its input, then requires a session that carries a "security"
 * attribute. It looks up that session's Directory by session id through the injected login
 * service. It builds a directory name from "/workflowGroup" plus the request's query parameters,
 * adding an id filter for single-group calls, then runs executeWait or search and maps the result
 * or the exception to an HTTP response. Update and options always answer 501.
 */
package com.dallara.web.api.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.grouping.exceptions.GroupException;
import com.dallara.web.api.model.WorkflowResponse;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.model.Link;
import com.dallara.web.model.WorkflowGroupResponse;
import com.dallara.web.utils.DirBuilder;
import com.dallara.web.utils.WebApiHelper;
import com.dallara.wf.model.Group;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The JAX-RS path binding sits on this class, while the handlers' HTTP methods and sub-paths come
 * from the implemented WorkflowGroupSvc interface.
 */
@Path("/workflowGroups")
public class WorkflowGroupSvcImpl implements WorkflowGroupSvc
{

  /**
   * Every handler logs through this shared logger; with debug enabled the failure logs include the
   * stack trace, otherwise only the message.
   */
  private static final Log log = LogFactory.getLog(WorkflowGroupSvcImpl.class);
  /**
   * Injected once and never reassigned; each request asks it for the Directory bound to its own
   * session id.
   */
  private final SituateLoginService sitDirectoryManager;

  /**
   * A null login service fails construction with a 500, so no handler ever runs without it.
   */
  @Inject
  public WorkflowGroupSvcImpl(final SituateLoginService dirManager)
  {
    if (dirManager == null)
    {
      throw new WebApplicationException("Unable get group resource, dirManager object is null", Response.Status.INTERNAL_SERVER_ERROR);
    }
    sitDirectoryManager = dirManager;
  }

  /**
   * Fetches one group by id with the directory "get" operation and returns it wrapped with a link
   * to itself. A null result or a NotFoundException gives 404, and any other failure gives 500.
   */
  @Override
  public Response getGroup(HttpHeaders headers, HttpServletRequest request, UriInfo uriInfo, String id)
  {

    Directory directory;
    MultivaluedMap<String, String> queryParams;

    // A null or zero-length id is rejected with 400 before any session or directory work.
    if (id == null || id.length() == 0) {
      throw new BadRequestException("Missing or invalid group id");
    }

    // The no-argument getSession creates a session when the request has none. A fresh session has
    // no "security" attribute, so an unauthenticated caller still reaches the 401 below.
    final HttpSession session = request.getSession();

    if (session == null || session.getAttribute("security") == null)
    {
      throw new NotAuthorizedException("Not authorized");
    }

    // Directories are kept per login, so a session without one yields null and is reported as a
    // 500 rather than a 401.
    directory = sitDirectoryManager.getDirectory(session.getId());

    if (directory == null)
    {
      log.error("Unable to get group resource, cannot connect to directory service");
      throw new InternalServerErrorException("Unable to get group resource, cannot connect to directory service");
    }

    try
    {
      queryParams = uriInfo.getQueryParameters();

      // Query parameters from the request are passed into the directory name along with the id
      // filter.
      final DirBuilder b = DirBuilder.create("/workflowGroup", queryParams);
      b.appendFilter("id", id);
      log.info("DirBuilder: " + b.build());

      // Calls "get" with no arguments and a 10000 timeout value, then casts the returned object to
      // Group.
      final Group group = (Group) directory.executeWait(DirName.createFromString(b.build()), "get", new Object[] {}, 10000);

      List<MediaType> mediaTypes = headers.getAcceptableMediaTypes();

      MediaType mediaType = null;

      if (mediaTypes != null)
      {
        mediaType = mediaTypes.get(0);
      }

      if (group == null)
      {
        // Thrown inside the try so the NotFoundException handler below turns a missing group into
        // a 404 instead of the generic 500.
        throw new com.dallara.situate.NotFoundException();
      }

      final Link link = WebApiHelper.buildResourceLink(uriInfo, null, group.getName());
      final WorkflowGroupResponse wi = new WorkflowGroupResponse(group, null, link);

      return Response.ok(wi).build();
    }
    catch (NotFoundException ex)
    {
      if (log.isDebugEnabled())
      {
        log.error("Unable to get list of groups, " + ex.getMessage(), ex);
      }
      else
      {
        log.error("Unable to get list of groups, " + ex.getMessage());
      }

      throw new javax.ws.rs.NotFoundException("Unable to get group resource. " + ex.getMessage());
    }
    catch (Exception e)
    {
      log.error("Unable to get group resource. " + e.getMessage(), e);
      throw new InternalServerErrorException("Unable to get group resource. " + e.getMessage());
    }

  }

  /**
   * Lists the groups matching the query parameters. It searches the directory and hand-builds a
   * JSON string shaped as {"link": self link, "groups": [...]}, returned with status 200.
   */
  @Override
  public Response getGroups(HttpServletRequest request, UriInfo uriInfo)
  {
    Directory directory;
    MultivaluedMap<String, String> queryParams = null;
    final List<WorkflowResponse> groupResponses = new ArrayList<WorkflowResponse>();
    final HttpSession session = request.getSession();

    if (session == null || session.getAttribute("security") == null)
    {
      throw new NotAuthorizedException("Not authorized");
    }

    directory = sitDirectoryManager.getDirectory(session.getId());

    if (directory == null)
    {
      log.error("Unable to get list of groups, cannot connect to directory service");
      throw new InternalServerErrorException("Unable to get list of groups, cannot connect to directory service");
    }

    try
    {
      queryParams = uriInfo.getQueryParameters();
      log.debug("Number of query params found: " + queryParams.size());

      final DirBuilder b = DirBuilder.create("/workflowGroup", queryParams);

      log.info("DirBuilder: " + b.build());

      // The false argument is passed straight to search; its meaning is defined by Directory.
      final DirectoryEnumeration e = directory.search(DirName.createFromString(b.build()), false);

      log.debug("=== Getting list of groups in domain: " + directory.getLoginPrincipal().getSituateDomain());
      log.debug("directory: " + b.toString());

      JSONUtils.JBuilder jbuilder = JSONUtils.create();

      jbuilder.startObject();

      // Each search result becomes one WorkflowResponse. An empty enumeration still returns the
      // object with an empty "groups" list.
      while (e.next())
      {
        // The id lives in the entry's directory name, not its attributes, so it is copied into the
        // attributes for the response to carry it.
        Any any = e.getName().getAttribute("id");
        Attributes attrs = e.getAttributes();
        attrs.setAttribute("id", any);
        Any nameAny = attrs.getAttribute("name");
        // An entry without a "name" attribute gets a link labelled "unknown" instead of failing.
        String name = "unknown";
        if (nameAny != null)
        {
          name = nameAny.getString();
        }
        final Link link = WebApiHelper.buildResourceLink(uriInfo, any.getString(), name);
        final WorkflowResponse resp = new WorkflowResponse(attrs, e.getAcl(), link);

        groupResponses.add(resp);
      }

      // The self link and the collected list are appended only after the loop, so a failure
      // partway through returns no partial JSON.
      final Link link = WebApiHelper.buildSelfLink(uriInfo);
      jbuilder.append("link", link);
      jbuilder.append("groups", groupResponses);
      jbuilder.endObject();

      String jsonStr = jbuilder.toString();
      return Response.ok(jsonStr).build();
    }
    catch (DirectoryException ex)
    {
      if (log.isDebugEnabled())
      {
        log.error("Unable to get list of groups, " + ex.getMessage(), ex);
      }
      else
      {
        log.error("Unable to get list of groups, " + ex.getMessage());
      }

      throw new InternalServerErrorException(ex.getCause());
    }
    catch (Exception ex)
    {
      log.error("Runtime exception: " + ex.getMessage(), ex);
      throw new InternalServerErrorException(ex.getCause());
    }
  }

  /**
   * Deletes a group by id with the directory "delete" operation and answers 204 No Content on
   * success.
   */
  @Override
  public Response deleteGroup(HttpServletRequest request, UriInfo uriInfo, String id)
  {

    Directory directory;
    MultivaluedMap<String, String> queryParams = null;

    if (id == null || id.length() == 0)
    {
      throw new BadRequestException("Unable to delete, missing or invalid group id");
    }

    final HttpSession session = request.getSession();

    if (session == null || session.getAttribute("security") == null)
    {
      throw new NotAuthorizedException("Not authorized");
    }

    directory = sitDirectoryManager.getDirectory(session.getId());

    if (directory == null)
    {
      log.error("Unable to delete group resource, cannot connect to directory service");
      throw new InternalServerErrorException("Unable to delete group resource, cannot connect to directory service");
    }

    // Set only when the delete succeeds; every catch block throws, so the build at the end is
    // reached only on the success path.
    Response.ResponseBuilder responseBuilder = null;
    try
    {
      queryParams = uriInfo.getQueryParameters();
      log.debug("Number of query params found: " + queryParams.size());

      final DirBuilder b = DirBuilder.create("/workflowGroup", queryParams);
      b.appendFilter("id", id);
      log.info("DirBuilder: " + b.build());

      // The return value of "delete" is ignored; only an exception marks failure.
      directory.executeWait(DirName.createFromString(b.build()), "delete", new Object[] {}, 10000);
      responseBuilder = Response.noContent();

    }
    catch (PermissionDeniedException e)
    {
      if (log.isDebugEnabled())
      {
        log.error("Unable to delete group resource, permission denied. " + e.getMessage(), e);
      }
      else
      {
        log.error("Unable to delete group resource, " + e.getMessage());
      }
      throw new ForbiddenException("Unable to delete group resource, permission denied");
    }
    catch (NotFoundException e)
    {
      if (log.isDebugEnabled())
      {
        log.error("Unable to delete group resource, workflow not found. " + e.getMessage(), e);
      }
      else
      {
        log.error("Unable to delete group resource, workflow not found. " + e.getMessage());
      }

      throw new javax.ws.rs.NotFoundException("Unable to delete group resource, not found");
    }
    catch (DirectoryException directoryException)
    {
      if (log.isDebugEnabled())
      {
        log.error("Unable to delete group resource, " + directoryException.getLocalizedMessage(), directoryException);
      }
      else
      {
        log.error("Unable to delete group resource, " + directoryException.getLocalizedMessage());
      }

      throw new InternalServerErrorException(directoryException.getMessage());
    }
    catch (Exception e)
    {
      log.error("Unable to delete group resource, " + e.getMessage(), e);

      throw new InternalServerErrorException("Unable to delete group resource, " + e.getMessage());
    }

    return responseBuilder.build();
  }

  /**
   * Creates a group from a JSON request body and answers 201 Created with the stored group, its
   * ACL and a link built from the id the directory assigned.
   */
  @Override
  public Response addGroup(HttpServletRequest request, UriInfo uriInfo, InputStream input)
  {
    Directory directory;
    Group group = null;
    MultivaluedMap<String, String> queryParams;
    // Every group created here is placed in the fixed domain "Master", sent as the first argument
    // to "create".
    final String domainName = "Master";

    // A missing body is a 400; an unparseable body is also a 400, raised by the IOException
    // handler below.
    if (input == null)
    {
      throw new BadRequestException("Unable to add group, input is invalid");
    }

    final HttpSession session = request.getSession();

    if (session == null || session.getAttribute("security") == null)
    {
      throw new NotAuthorizedException("Not authorized");
    }

    directory = sitDirectoryManager.getDirectory(session.getId());

    if (directory == null)
    {
      log.error("Unable to add group, cannot connect to directory service");
      throw new InternalServerErrorException("Unable to add group, cannot connect to directory service");
    }

    Response.ResponseBuilder responseBuilder = null;
    try
    {
      // The body is parsed into Group by Jackson in its own try, so parse errors become 400 and
      // stay separate from the directory errors handled below.
      ObjectMapper mapper = new ObjectMapper();
      group = mapper.readValue(input, Group.class);
    }
    catch (IOException ex)
    {
      if (log.isDebugEnabled())
      {
        log.error(ex.getLocalizedMessage(), ex);
      }
      else
      {
        log.error(ex.getLocalizedMessage());
      }
      throw new BadRequestException();
    }

    try
    {
      queryParams = uriInfo.getQueryParameters();

      final DirBuilder b = DirBuilder.create("/workflowGroup", queryParams);
      log.info("DirBuilder: " + b.build());

      // "create" takes the domain and parsed group and returns the new id as a String, which is
      // set on the group before the link is built.
      String groupId = (String) directory.executeWait(DirName.createFromString(b.build()), "create", new Object[] { domainName, group }, 10000);

      group.setId(groupId);

      // The link label is the fixed text "workflow group resource", not the group's name as in the
      // other handlers.
      Link link = WebApiHelper.buildResourceLink(uriInfo, group.getId(), "workflow group resource");

      WorkflowGroupResponse resp = new WorkflowGroupResponse(group, group.getAcl(), link);

      responseBuilder = Response.status(Response.Status.CREATED);
      responseBuilder.entity(resp);
    }
    catch (PermissionDeniedException e)
    {
      if (log.isDebugEnabled())
      {
        log.error(e.getLocalizedMessage(), e);
      }
      else
      {
        log.error(e.getLocalizedMessage());
      }
      throw new ForbiddenException("Unable to add group, permission denied");
    }
    catch (NotFoundException e)
    {
      if (log.isDebugEnabled())
      {
        log.error(e.getLocalizedMessage(), e);
      }
      else
      {
        log.error(e.getLocalizedMessage());
      }
      throw new javax.ws.rs.NotFoundException("HTTP 404 Not Found");
    }
    catch (GroupException e)
    {
      if (log.isDebugEnabled())
      {
        log.error(e.getLocalizedMessage(), e);
      }
      else
      {
        log.error(e.getLocalizedMessage());
      }
      throw new ForbiddenException("Unable to add group, name already exists");
    }
    catch (DirectoryException e)
    {
      if (log.isDebugEnabled())
      {
        log.error(e.getLocalizedMessage(), e);
      }
      else
      {
        log.error(e.getLocalizedMessage());
      }
      throw new InternalServerErrorException(e.getLocalizedMessage());
    }
    catch (Exception e)
    {
      if (log.isDebugEnabled())
      {
        log.error("Unable to add group, " + e.getMessage(), e);
      }
      else
      {
        log.error("Unable to add group, " + e.getMessage());
      }
      throw new InternalServerErrorException("Unable to add group, " + e.getMessage());
    }

    return responseBuilder.build();

  }

  /**
   * Always answers 501 Not Implemented without reading the request.
   */
  @Override
  public Response updateGroup(HttpServletRequest request, UriInfo uriInfo, InputStream input)
  {
    throw new WebApplicationException("Not supported yet", Response.Status.NOT_IMPLEMENTED);
  }

  /**
   * Always answers 501 Not Implemented.
   */
  @Override
  public Response getOptions(UriInfo uriInfo)
  {
    throw new WebApplicationException("Not supported yet", Response.Status.NOT_IMPLEMENTED);
  }

}
