/*
 * Handles a JSON PATCH that changes the enabled state of one workflow, whose id is fixed at
 * construction. The payload must carry a non-empty "action" string, and only "enableWorkflow" is
 * acted on. For that action it reads an optional "enable" flag, runs the workflow's enableWorkflow
 * operation on the directory and waits for its Boolean result. Success returns a JSON object with
 * a self link and the returned state; an unknown action and directory failures are logged and
 * mapped to HTTP error statuses.
 */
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
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PathParam;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowContainerSvcImpl implements ExecutionResource {

   private static final Log log = LogFactory.getLog(TriggerSvcImpl.class);
   public String operation = "enableTrigger";
   /**
    * Directory the operation runs on; set once by the constructor and shared by all requests this
    * instance serves.
    */
   private final Directory dir;
   /**
    * Workflow id quoted into the directory path on every request.
    */
   private final String workflowId;

   public WorkflowContainerSvcImpl(Directory dir, String workflowId) {
      this.dir = dir;
      this.workflowId = workflowId;
   }

   /**
    * Only the payload is validated before the directory call; a null payload gives 400.
    */
   @Override
   @PATCH
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response execute(
      @Context HttpServletRequest request,
      @Context UriInfo uriInfo,
      @PathParam("id") String workflowName,
      Attributes payload
   ) {
      //now let's work on the action parameter
      if (payload == null) {
         log.debug("Unable to update workflow container, missing payload data");
         throw new BadRequestException("Unable to update workflow container, missing payload data");
      }
      String action = null;
      try {
         log.debug("Passing a variable set to sub resource, via Attributes: " + payload.toJSON());

         String tmpAction = null;
         Any anyAction;

         // A missing "action" attribute gives 404, since this JAX-RS exception is not caught by
         // the two clauses below.
         if ((anyAction = payload.getAttribute("action")) == null) {
            throw new NotFoundException("Unable to update workflow container, action name is null");
         }

         tmpAction = anyAction.getString();

         // An empty action string is treated like a missing one, so action is non-empty from here
         // on.
         if (tmpAction == null || tmpAction.length() == 0) {
            throw new NotFoundException("Unable to update workflow container, action name is empty");
         }
         action = tmpAction;
      } catch (TypeException e) {
         log.warn("Invalid attribute passed to update workflow container");
         throw new ProcessingException("Unable to update workflow container, action property is invalid");
      } catch (NoJSONMappingException e) {
         log.warn("Unable to generate JSON mapping from payload");
         throw new BadRequestException("Unable to update workflow container, payload is invalid");
      }

      //some additional variables
      Boolean containerEnabled = null;

      try {
         //now let's execute the workflow
         StringBuilder path = new StringBuilder();
         // With workflowId wf1 the string is /workflow:id="wf1", parsed by DirName into the
         // workflow's name.
         path.append("/workflow:id=");
         path.append("\"");
         path.append(this.workflowId);
         path.append("\"");

         DirName wfName = DirName.createFromString(path.toString());

         //we are dealing with a valid workflow container, so let's continue
         JSONUtils.JBuilder jb = JSONUtils.create();
         jb.startObject();

         Attributes payloadResponse = new Attributes();
         // Any action other than "enableWorkflow" throws the directory's NotFoundException, which
         // the matching catch below turns into 404.
         if (action.equals("enableWorkflow")) {
            //now let's evaluate the inputs
            Any anyEnable;
            // The flag is read only for this action; if it is absent, null is passed to the
            // operation.
            if ((anyEnable = payload.getAttribute("enable")) != null) {
               containerEnabled = anyEnable.getBoolean();
            }

            // The single argument is the enable flag; the result must be a non-null Boolean for
            // the cast and unboxing to succeed, otherwise the generic catch answers 500.
            boolean result = (Boolean) dir.executeWait(wfName, "enableWorkflow",
               new Object[]{containerEnabled}, 10000);
            payloadResponse.setAttribute("workflowEnabled", result);
         } else {
            throw new com.dallara.situate.NotFoundException();
         }

         // The body holds a link built from the request URI and attrs carrying workflowEnabled as
         // returned by the workflow.
         jb.append("link", WebApiHelper.buildSelfLink(uriInfo));
         jb.append("attrs", payloadResponse);
         jb.endObject();

         Response.ResponseBuilder rb = Response.status(Response.Status.OK);
         rb.entity(jb.toString());
         return rb.build();
      } catch (LicenseViolationException ex) {
         if (log.isDebugEnabled()) {
            log.error("Unable to update workflow trigger, " + ex.getMessage(), ex);
         } else {
            log.error("Unable to update workflow trigger, " + ex.getMessage());
         }
         // The license message is localized using the request's locale.
         throw new ForbiddenException("Unable to update workflow trigger. " +
            ex.getLocalizedMessage(request.getLocale()));
      } catch (PermissionDeniedException ex) {
         if (log.isDebugEnabled()) {
            log.error("Unable to update workflow trigger, " + ex.getMessage(), ex);
         } else {
            log.error("Unable to update workflow trigger, " + ex.getMessage());
         }
         throw new ForbiddenException("Unable to update workflow trigger, not authorized. " + ex.getMessage());
      } catch (com.dallara.situate.NotFoundException ex) {
         if (log.isDebugEnabled()) {
            log.error("Unable to update workflow trigger, " + ex.getMessage(), ex);
         } else {
            log.error("Unable to update workflow trigger, " + ex.getMessage());
         }
         throw new NotFoundException("Unable to update workflow trigger, " + ex.getMessage());
      } catch (DirectoryException ex) {
         if (log.isDebugEnabled()) {
            log.error("Unable to update workflow trigger, " + ex.getMessage(), ex);
         } else {
            log.error("Unable to update workflow trigger, " + ex.getMessage());
         }
         throw new BadRequestException("Unable to update workflow trigger, " + ex.getMessage());
      } catch (Exception ex) {
         if (log.isDebugEnabled()) {
            log.error("Unable to update workflow trigger, " + ex.getMessage(), ex);
         } else {
            log.error("Unable to update workflow trigger, " + ex.getMessage());
         }
         throw new InternalServerErrorException("Unable to update workflow trigger, " + ex.getMessage());
      }
   }
}
