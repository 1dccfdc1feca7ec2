package com.dallara.web.api.rest.service;

import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TimeoutException;
import com.dallara.situate.TypeException;
import com.dallara.web.api.model.WorkflowResponse;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.utils.DirBuilder;
import com.dallara.web.utils.WebApiHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WorkflowQueue Resource implementation.
 */
public class WorkflowQueueSvcImpl implements WorkflowQueueSvc {
  // instantite the Logger
  private static final Log log = LogFactory.getLog(WorkflowQueueSvcImpl.class);

  // local storage for Situate directory exposed via token
  private SituateLoginService sitDirectoryManager;

  /**
   * Constructor used to generate the Resource object, passing in the Situate Directory Factory.
   *
   * @param _dirReg the singleton object containing the Situate Directory Factory used to build Directory objects.
   */
  @Inject
  public WorkflowQueueSvcImpl(SituateLoginService _dirReg) {
    // Rejecting a null login service here lets every later call use sitDirectoryManager without a
    // check. The failure surfaces as a 500 when the resource is built.
    if (_dirReg == null) {
      throw new WebApplicationException("Unable get workflow queue resource, dirManager object is null",
                                        Response.Status.INTERNAL_SERVER_ERROR);
    }

    // copy the Situate Directory Factory object reference
    this.sitDirectoryManager = _dirReg;
  }

  @Override
  public Response getWorkflowQueue(HttpHeaders headers,
                                   HttpServletRequest httpRequest, UriInfo info, String id) {
    // not yet implemented
    throw new WebApplicationException("Not yet implemented", Response.Status.NOT_FOUND);
  }

  /*
   * Get a list of all the workflow queues. All workflow queue objects returned. HTTP.Response `200 Ok` when list retrieved,
   * `503 ServiceUnavailable` when no Situate directory is associated with the session, and `500
   * InternalServerError` in the case of a non-specific/unexpected failures.
   * 
   * @see com.dallara.web.api.rest.service.WorkflowQueueSvc#getWorkflowQueues(javax.servlet.http.HttpServletRequest,
   * javax.ws.rs.core.UriInfo)
   */
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Response getWorkflowQueues(HttpServletRequest httpRequest, UriInfo info) {
    // the resources
    List workflowQueues = new ArrayList();
    WorkflowResponse resource = null;

    // obtained from session, and current Authentication object
    HttpSession session = httpRequest.getSession();

    // test that the session represents an authenticated client
    WebApiHelper.isSessionAuthenticated(session);
    // This runs before the try block, so the 503 raised for a session with no directory reaches
    // the client as is. The DirectoryException handler below does not turn it into a 500.
    Directory dir = getDirectoryFromSession(session);

    // Only DirectoryException is caught here. Any other exception from the search or the JSON
    // builder leaves this method unchanged.
    try {
      DirBuilder builder = DirBuilder.create("/workflowQueue");
      DirName workflowQueueDirName = DirName.createFromString(builder.build());

      // request the workflow queue details
      log.debug("=== Requesting worklfow queue info, directory: " + builder.toString());

      // Each entry found under /workflowQueue is iterated below. An empty result still yields 200
      // with an empty workflowQueues list.
      DirectoryEnumeration entries = dir.search(workflowQueueDirName, false, new String[0]);

      JSONUtils.JBuilder jBuild = JSONUtils.create();
      jBuild.startObject();

      // iterate through the returned items, add to list of workflow queues
      while (entries.next()) {
        // The queue name comes from the entry's DirName, not from its attribute set. It is copied
        // into the attributes before conversion so each WorkflowResponse carries its name.
        Attribute nameAttrib = entries.getName().getAttribute("name");
        Attributes attributes = entries.getAttributes();
        attributes.setAttribute("name", nameAttrib);

        // convert to the resource type
        resource = new WorkflowResponse(attributes, null, null);
        workflowQueues.add(resource);
      }

      // append to response packet
      try {
        // A mapping failure on either append is only logged. The object is still closed and sent
        // with 200, so the body may lack the link or the workflowQueues member.
        jBuild.append("link", WebApiHelper.buildSelfLink(info));
        jBuild.append("workflowQueues", workflowQueues);
      } catch (NoJSONMappingException eNJM) {
        // able to form response, but no mapping of some Resource properties
        if (log.isDebugEnabled()) {
          // The stack trace is logged only when debug is enabled; otherwise just the message is
          // logged.
          log.error("200 Ok, unable to completely form response. " + eNJM.getLocalizedMessage(), eNJM);
        } else {
          log.error("200 Ok, unable to completely form response. " + eNJM.getLocalizedMessage());
        }
      }

      // close JSON object
      jBuild.endObject();

      // set the return object
      log.debug("Create response now, workflowQueue entries returned: " + workflowQueues.size());

      return Response.ok(jBuild.toString()).build();
    } catch (DirectoryException eDE) {
      // 500 InternalServerError exception: most likely a Situate transaction problem
      if (log.isDebugEnabled()) {
        log.error("500 InternalServerError: Unable to get workflow queues, " + eDE.getLocalizedMessage(), eDE);
      } else {
        log.error("500 InternalServerError: Unable to get workflow queues, " + eDE.getLocalizedMessage());
      }

      throw new WebApplicationException(eDE.getLocalizedMessage(), Response.Status.INTERNAL_SERVER_ERROR);
    }
  } // end of getWorkflowQueues(..)

  /*
   * Pause a workflow queue. Returns the workflow queue resource object. HTTP.Response `200 Ok` when the queue state is set,
   * `400 BadRequest` when payload parameter not properly defined, `504 Timeout` when the request timed out, and
   * `500 InternalServerError` in the case of a non-specific/unexpected failures.
   *
   * @see com.dallara.web.api.rest.service.WorkflowQueueSvc#pauseQueue(javax.servlet.http.HttpServletRequest,
   * javax.ws.rs.core.UriInfo, java.lang.String, com.dallara.situate.Attributes)
   */
  @Override
  @SuppressWarnings("unchecked")
  public Response pauseQueue(HttpServletRequest httpRequest, UriInfo info, String name, Attributes attributes) {
    // the resource
    WorkflowResponse resource = null;

    // obtained from session, and current Authentication object
    HttpSession session = httpRequest.getSession();

    // test that the session represents an authenticated client
    WebApiHelper.isSessionAuthenticated(session);
    // The directory is resolved before the payload is checked, so a session with no directory gets
    // 503 even when the payload is also invalid.
    Directory dirMgr = getDirectoryFromSession(session);
    DirName dirName = null;

    // valid payload avaiable?
    if (attributes == null || attributes.getAttribute("paused") == null) {
      // This is thrown outside the try block, so the catch-all below cannot turn this 400 into a
      // 500.
      throw new WebApplicationException("Unable set queue state, invalid or missing payload parameter",
                                        Response.Status.BAD_REQUEST);
    }

    // Handlers are tried in the order listed. The final Exception handler maps anything else to
    // 500, such as a failed cast of the executeWait result to Attributes.
    try {
      Attributes returnObj = null;
      // A paused value that is not a boolean raises TypeException and is answered with 400.
      boolean pause = attributes.getAttribute("paused").getBoolean();

      // construct the directory name
      DirBuilder builder = DirBuilder.create("/workflowQueue");
      // The path parameter becomes a name filter on /workflowQueue, and that filtered name is the
      // target of setPause.
      builder.appendFilter("name", name);

      // execute the request
      dirName = DirName.createFromString(builder.build());
      // set the return object, waiting up to 10 seconds
      returnObj = (Attributes) dirMgr.executeWait(dirName, "setPause", new Object[] {pause}, 10000);

      // Convert to API resource
      resource = new WorkflowResponse(returnObj, null, null);
      // generate response
      JSONUtils.JBuilder jBuild = JSONUtils.create();
      jBuild.startObject();

      // append to response packet
      try {
        jBuild.append("link", WebApiHelper.buildSelfLink(info));
        jBuild.append("workflowQueue", resource);
      } catch (NoJSONMappingException eNJM) {
        // able to form response, but no mapping of some Resource properties
        if (log.isDebugEnabled()) {
          log.error("200 Ok, unable to completely form response. " + eNJM.getLocalizedMessage(), eNJM);
        } else {
          log.error("200 Ok, unable to completely form response. " + eNJM.getLocalizedMessage());
        }
      }

      jBuild.endObject();

      return Response.ok(jBuild.toString()).build();
    } catch (TypeException eParam) {
      // 400 BadRequst: attribute object had invalid properties
      if (log.isDebugEnabled()) {
        log.error("Invalid payload parameter passed, " + eParam.getLocalizedMessage(), eParam);
      } else {
        log.error("Invalid payload parameter passed, " + eParam.getLocalizedMessage());
      }

      throw new WebApplicationException("400 BadRequest: Unable set queue state, invalid payload parameter",
                                        Response.Status.BAD_REQUEST);
    } catch (TimeoutException eTimer) {
      // 504 GatewayTimeout: timed out before change made
      if (log.isDebugEnabled()) {
        log.error("504 Timeout: Unable to set workflow queue state, " + eTimer.getLocalizedMessage(), eTimer);
      } else {
        log.error("504 Timeout: Unable to set workflow queue state, " + eTimer.getLocalizedMessage());
      }

      // This is reached when executeWait does not finish within the 10000 ms limit. No resource
      // body is returned.
      throw new WebApplicationException("504 Timeout: Unable to set queue state", Response.Status.GATEWAY_TIMEOUT);
    } catch (DirectoryException eDE) {
      // 500 InternalServerError exception: most likely a Situate transaction problem
      if (log.isDebugEnabled()) {
        log.error("500 InternalServerError: Unable to set workflow queue state, " + eDE.getLocalizedMessage(), eDE);
      } else {
        log.error("500 InternalServerError: Unable to set workflow queue state, " + eDE.getLocalizedMessage());
      }

      throw new WebApplicationException("500 InternalServerError: Unable to set workflow queue state",
                                        Response.Status.INTERNAL_SERVER_ERROR);
    } catch (Exception eOther) {
      if (log.isDebugEnabled()) {
        log.error("500 InternalServerError: Unable to set workflow queue state, " + eOther.getLocalizedMessage(), eOther);
      } else {
        log.error("500 InternalServerError: Unable to set workflow queue state, " + eOther.getLocalizedMessage(), eOther);
      }

      throw new WebApplicationException("500 InternalServerError: Unable to set workflow queue state",
                                        Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Utiltiy method to get the Situate Directory interface from the HTTPSession
   * that represents this client. ServiceUnavailableException is thrown
   * if no Situate Directory is associated with the current HTTPSession.
   * 
   * @param session the HttpSession associated with this client connection to the Xona Situate server
   */
  private Directory getDirectoryFromSession(HttpSession session) {
    // need a current session
    Directory dir = sitDirectoryManager.getDirectory(session.getId());

    // Directories are looked up by session id, so a session without one is answered with 503. That
    // includes a session just created by getSession().
    if (dir == null) {
      // 503 Service Unavailable: Situate Directory not available for this session
      throw new ServiceUnavailableException();
    }

    return dir;
  }
}
