package com.dallara.web.api.rest.service.subresource;

import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.LicenseViolationException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.TypeException;
import com.dallara.web.http.PATCH;
import com.dallara.web.utils.WebApiHelper;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Help Report Resource implementation.
 */
public class HelpReportSvcImpl implements SystemSubResource {
  // instantite the Logger
  private static final Log log = LogFactory.getLog(HelpReportSvcImpl.class);

  // the operation this action implements
  public String operation = "makeHelpReport3";

  // Situate Directory interface used to request server actions
  private final Directory dir;

  /**
   * Basic Constructor, passing the Situate Directory interface to the server
   *
   * @param directory Situate Directory interface used to request server actions
   */
  public HelpReportSvcImpl(Directory directory) {
    dir = directory;
  }

  /**
   * PATCH on this sub-resource runs the same code as POST, so both verbs share validation and
   * status mapping.
   */
  @Override
  @PATCH
  @Consumes("application/json")
  @Produces(MediaType.APPLICATION_JSON)
  public Response execute(@Context HttpServletRequest httpRequest, @Context UriInfo info, Attributes actionAttrib) {
    return makeHelpReport(httpRequest, info, actionAttrib);
  }

  /**
   * Execute the help report operation on the server
   * @param httpRequest the HTTP request delivered to __ object
   * @param info set from the HTTP request
   * @param actionAttrib the Attributes structure that further identifies the action that is to occur
   * @return the response object that wraps the JSON object resulting from the execution of this action
   */
  @POST
  @Consumes("application/json")
  @Produces(MediaType.APPLICATION_JSON)
  public Response makeHelpReport(@Context HttpServletRequest httpRequest, @Context UriInfo info, Attributes actionAttrib) {
    String action = null;

    // A missing body is rejected with 400 before any attribute is read.
    if (actionAttrib == null) {
      log.debug("Unable to perform exec on resource, missing payload data");
      throw new BadRequestException("Unable to perform exec on resource, missing payload data");
    }

    // these are supported actions that map directly to the operations plugged into the system
    try {
      // toJSON can throw NoJSONMappingException, which is answered with 400 below.
      log.debug("Passing a variable set to resource, via Attributes: " + actionAttrib.toJSON());

      Any valuePair = null;

      // get the requested action that was requested
      if ((valuePair = actionAttrib.getAttribute("action")) == null) {
        // This first try block catches only TypeException and NoJSONMappingException. The 404
        // thrown here and below therefore reaches the client as is.
        throw new NotFoundException("Unable to exec action on resource, action name is null");
      }

      // parse the payload to determine the action requested and parameters associated with the action
      action = valuePair.getString();

      // An action that is present but empty is treated like a missing one.
      if (action == null || action.length() == 0) {
        throw new NotFoundException("Unable to exec action on resource, action name is empty");
      }

      // only supported action is the HELP Report operation
      if (!action.equals("makeHelpReport3")) {
        // The comparison is exact and case-sensitive. The checked value is then passed unchanged
        // as the operation name to executeWait.
        throw new NotFoundException("Unable to exec action on resource, operation not found");
      }

      log.debug("Attributes payload: " + actionAttrib);
    } catch (TypeException eType) {
      log.warn("Invalid attribute passed to resource");
      // ProcessingException is not a WebApplicationException, so it carries no HTTP status of its
      // own.
      throw new ProcessingException("Unable to exec action on resource, action property is invalid");
    } catch (NoJSONMappingException eNoMap) {
      log.warn("Unable to generate JSON mapping from payload");
      throw new BadRequestException("Unable to exec action on resource, payload is invalid");
    }

    // exec the requested operation
    try {
      Any currValue = null;
      String contactInfo = null;
      String thankYou = null;
      int result;

      // Both contact and message are optional. When either is absent, null is passed in its place.
      if ((currValue = actionAttrib.getAttribute("contact")) != null) {
        contactInfo = currValue.getString();
      }

      if ((currValue = actionAttrib.getAttribute("message")) != null) {
        thankYou = currValue.getString();
      }

      StringBuilder dnBuilder = new StringBuilder();
      // The host entry is fixed, so nothing in the request changes which directory object runs the
      // operation.
      dnBuilder.append("//host:id=\"XonaServer\"");

      DirName dn = DirName.createFromString(dnBuilder.toString());

      // result of the function
      JSONUtils.JBuilder jBuild = JSONUtils.create();
      jBuild.startObject();

      // run the help report operation on the server, waiting up to 10 seconds
      result = (int) dir.executeWait(dn, action, new Object[] {"", contactInfo, thankYou}, 10000);

      // build the return response, and structurize it as a resource
      jBuild.append("link", WebApiHelper.buildSelfLink(info));
      // The return value of executeWait is cast to int. If it cannot be, the exception falls to
      // the catch-all and becomes 500.
      jBuild.append("retStatus", result);
      jBuild.endObject();

      ResponseBuilder rBuilder = Response.status(Status.OK);
      rBuilder.entity(jBuild.toString());

      return rBuilder.build();
    } catch (LicenseViolationException eLV) {
      // 403 Forbidden: invalid Situate server Key in regards to current operations
      if (log.isDebugEnabled()) {
        log.error("Unable to send help report, " + eLV.getMessage(), eLV);
      } else {
        log.error("Unable to send help report, " + eLV.getMessage());
      }

      // The license message is localized with the request locale, while the other handlers use the
      // plain message.
      throw new ForbiddenException("Unable to send help report. " + eLV.getLocalizedMessage(httpRequest.getLocale()));
    } catch (PermissionDeniedException eDenied) {
      // 403 Forbidden: client does not have access to the function
      if (log.isDebugEnabled()) {
        log.error("Unable to send help report, " + eDenied.getMessage(), eDenied);
      } else {
        log.error("Unable to send help report, " + eDenied.getMessage());
      }

      throw new ForbiddenException("Unable to send help report, not authorized. " + eDenied.getMessage());
    } catch (com.dallara.situate.NotFoundException eNF) {
      // 404 NotFound: the object requested is not found
      if (log.isDebugEnabled()) {
        // This is the Situate NotFoundException, fully qualified because the JAX-RS class of the
        // same name is imported. It is mapped to a JAX-RS 404.
        log.error("Unable to send help report, " + eNF.getMessage(), eNF);
      } else {
        log.error("Unable to send help report, " + eNF.getMessage());
      }

      throw new NotFoundException("Unable to send help report, " + eNF.getMessage());
    } catch (DirectoryException eDE) {
      // 400 BadRequest returned, exceptions most likely a Situate transaction problem
      if (log.isDebugEnabled()) {
        log.error("Unable to send help report, " + eDE.getMessage(), eDE);
      } else {
        log.error("Unable to send help report, " + eDE.getMessage());
      }

      // Any other DirectoryException is answered with 400, not 500.
      throw new BadRequestException("Unable to send help report, " + eDE.getMessage());
    } catch (Exception eOther) {
      // 500 InternalServerError: unable to send help report
      if (log.isDebugEnabled()) {
        log.error("Unable to send help report, " + eOther.getMessage(), eOther);
      } else {
        log.error("Unable to send help report, " + eOther.getMessage());
      }

      // This covers runtime failures such as the int cast. The original exception's message is
      // passed on to the client.
      throw new InternalServerErrorException("Unable to send help report, " + eOther.getMessage());
    }
  }

  /**
   * Determine the status of the last help report. The returned object has a single member variable `retStatus` that
   * indicates the resulting status.
   * 
   * @param httpRequest the HTTP request delivered to __ object
   * @param info set from the HTTP request
   * @return the response object containing a single JSON object container a single value, the resource identifer and the value
   * @throws WebApplicationException thrown for any error that occurs while attempting to execute an operation on the
   * specified host resource.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getLastHelpReport(@Context HttpServletRequest httpRequest, @Context UriInfo info) {
    // This uses the same host entry, result handling and exception-to-status mapping as
    // makeHelpReport. It takes no payload and passes no arguments to the operation.
    log.debug("Checking status of last help report");

    try {
      StringBuilder dnBuilder = new StringBuilder();
      dnBuilder.append("//host:id=\"XonaServer\"");

      DirName dn = DirName.createFromString(dnBuilder.toString());

      // result of the function
      JSONUtils.JBuilder jBuild = JSONUtils.create();
      jBuild.startObject();

      // request the status of the last help report, waiting up to 10 seconds
      int result = (int) dir.executeWait(dn, "lastHelpReport", new Object[0], 10000);

      // build the return response, and structurize it as a resource
      jBuild.append("link", WebApiHelper.buildSelfLink(info));
      jBuild.append("retStatus", result);
      jBuild.endObject();

      ResponseBuilder rBuilder = Response.status(Status.OK);
      rBuilder.entity(jBuild.toString());

      return rBuilder.build();
    } catch (LicenseViolationException eLV) {
      // 403 Forbidden: invalid Situate server Key in regards to current operations
      if (log.isDebugEnabled()) {
        log.error("Unable to get last help report, " + eLV.getMessage(), eLV);
      } else {
        log.error("Unable to get last help report, " + eLV.getMessage());
      }

      throw new ForbiddenException("Unable to get last help report. " + eLV.getLocalizedMessage(httpRequest.getLocale()));
    } catch (PermissionDeniedException eDenied) {
      // 403 Forbidden: client does not have access to the function
      if (log.isDebugEnabled()) {
        log.error("Unable to get last help report, " + eDenied.getMessage(), eDenied);
      } else {
        log.error("Unable to get last help report, " + eDenied.getMessage());
      }

      throw new ForbiddenException("Unable to get last help report, not authorized. " + eDenied.getMessage());
    } catch (com.dallara.situate.NotFoundException eNF) {
      // 404 NotFound: the object requested is not found
      if (log.isDebugEnabled()) {
        log.error("Unable to get last help report, " + eNF.getMessage(), eNF);
      } else {
        log.error("Unable to get last help report, " + eNF.getMessage());
      }

      throw new NotFoundException("Unable to get last help report, " + eNF.getMessage());
    } catch (DirectoryException eDE) {
      // 400 BadRequest returned, exceptions most likely a Situate transaction problem
      if (log.isDebugEnabled()) {
        log.error("Unable to get last help report, " + eDE.getMessage(), eDE);
      } else {
        log.error("Unable to get last help report, " + eDE.getMessage());
      }

      throw new BadRequestException("Unable to get last help report, " + eDE.getMessage());
    } catch (Exception eOther) {
      // 500 InternalServerError: unable to get status of last help report
      if (log.isDebugEnabled()) {
        log.error("Unable to get last help report, " + eOther.getMessage(), eOther);
      } else {
        log.error("Unable to get last help report, " + eOther.getMessage());
      }

      throw new InternalServerErrorException("Unable to get last help report, " + eOther.getMessage());
    }
  }
}
