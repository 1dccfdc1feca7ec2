/*
 * Serves workflow audit logs and per-instance log entries over REST, reading them from the
 * directory service bound to the caller's HTTP session. getLogEntries first validates its path and
 * query values. Both handlers then check the session through WebApiHelper and obtain the session's
 * Directory via getDirectoryFromSession. Each calls a named method on a directory node with
 * executeWait and writes the result as a JSON string with a self link. Directory exceptions are
 * turned into HTTP errors with the same mapping in both handlers, and getLogEntries also reports a
 * nextIndex so a client can page forward through an instance's log.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.audit.AuditLogQueryResult;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.server.ConfigManager;
import com.dallara.web.utils.DirBuilder;
import com.dallara.web.utils.WebApiHelper;
import com.dallara.wf.WorkflowLogRecord;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/workflowLogs") 
public class WorkflowLogSvcImpl implements WorkflowLogSvc {
    private static final Log log = LogFactory.getLog(WorkflowLogSvcImpl.class);    

    private SituateLoginService sitDirectoryManager = null;
    private ConfigManager configManager = null;

    @Inject
    public WorkflowLogSvcImpl(SituateLoginService dirManager, ConfigManager configMgr) {
        // Both collaborators are required; if either one is null, construction fails with a
        // 500-status exception.
        if (dirManager == null) {
            throw new WebApplicationException("Unable get workflow log resource, dirManager object is null", Response.Status.INTERNAL_SERVER_ERROR);
        }
        this.sitDirectoryManager = dirManager;
        if (configMgr == null) {
            throw new WebApplicationException("Unable to get workflow log resource, configuration is invalid", Response.Status.INTERNAL_SERVER_ERROR);
        }
        this.configManager = configMgr;
        log.debug("Instantiating WorkflowLogSvc...");

    }

    @Override
    public Response getWorkflowLogs(HttpServletRequest servletRequest,  UriInfo uriInfo, @QueryParam("queryType") String queryType, Attributes criteria) {
        HttpSession session = servletRequest.getSession();
        WebApiHelper.isSessionAuthenticated(session);
        
        // The audit query is built from queryType and criteria before buildQueryParameters adds
        // its defaults to criteria.
        AuditLogQuery query = WebApiHelper.buildAuditLogQuery(queryType, criteria);
        buildQueryParameters(criteria); 
        // This throws 503 outside the try, so the catches below do not remap it.
        Directory directory = getDirectoryFromSession(session);
        
        try {         
            DirBuilder build = DirBuilder.create("/audit");
            DirName dn = DirName.createFromString(build.build());
            log.info("DirBuilder: " + build.build());
            log.debug("=== Getting workflow logs");
            // Invokes the method "getEntries2" on the "/audit" node with the query as its only
            // argument and waits for the result. A result of any other type fails the cast and
            // ends in the generic catch as a 500.
            AuditLogQueryResult auditLogQueryResult = (AuditLogQueryResult) directory.executeWait(dn, "getEntries2", new Object[]{query}, 10000);
            
            // The body is a JSON string of the form {"link": self link, "workflowLogs": query
            // result}, built as text here and set as the entity.
            JSONUtils.JBuilder jbuilder = JSONUtils.create();
            jbuilder.startObject();  
            jbuilder.append("link", WebApiHelper.buildSelfLink(uriInfo));
            jbuilder.append("workflowLogs", auditLogQueryResult);
            jbuilder.endObject();
            
            ResponseBuilder builder = Response.status(Status.OK);
            builder.entity(jbuilder.toString());
            return builder.build();

        } catch (NotImplementedException e) {
            // Errors map to HTTP status as follows: NotImplementedException (invalid method or
            // parameter) gives 400, the directory's NotFoundException gives 404, and
            // DirectoryException or anything else gives 500. For the first three, the stack trace
            // is logged only when debug is on.
            if (log.isDebugEnabled()) {
                log.error("400 BadRequest: Unable to get workflow logs, invalid method or parameter, " + e.getMessage(), e);
            } else {
                log.error("400 BadRequest: Unable to get workflow logs, invalid method or parameter, " + e.getLocalizedMessage());            
            }
            throw new BadRequestException();
        } catch (NotFoundException e) {
            if (log.isDebugEnabled()) {
                log.error("404 NotFound: Unable to get workflow logs, " + e.getMessage(), e);
            } else {
                log.error("404 NotFound: Unable to get workflow logs, " + e.getLocalizedMessage());            
            }
            // This is fully qualified because the imported NotFoundException is the directory's
            // own; this JAX-RS one yields 404.
            throw new javax.ws.rs.NotFoundException();
        } catch (DirectoryException e) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get workflow logs, " + e.getMessage(), e);
            } else {
                log.error("501 InternalServerError: Unable to get workflow logs, " + e.getMessage());            
            }            
            // The client gets a bare 500 with no message; the cause appears only in the log.
            throw new InternalServerErrorException();         
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get workflow logs, " + ex.getMessage(), ex);
            } else {
                log.error("501 InternalServerError: Unable to get workflow logs, " + ex.getMessage(), ex);            
            }                    
            throw new InternalServerErrorException();
        }
    }

    @Override
    public Response getLogEntries(HttpServletRequest servletRequest, UriInfo uriInfo, String workflowId, String instanceId, int startIndex) {
        // workflowId must be non-null and not blank, e.g. a value of "  " is rejected with 400.
        if (workflowId == null || workflowId.length() == 0 || "".equals(workflowId.trim())) {
            log.warn("400 BadRequest: Unable to get log entries, missing or invalid workflow id");            
            throw new BadRequestException("Unable to get log entries, missing or invalid workflow id");
        }        
        if (instanceId == null || instanceId.length() == 0 || "".equals(instanceId.trim())) {
            log.warn("400 BadRequest: Unable to get log entries, missing or invalid instance id");            
            throw new BadRequestException("Unable to get log entries, missing or invalid instance id");
        }
        // A negative start gets 400. A request without the start query parameter arrives here as
        // 0, because the parameter is a primitive int.
        if (startIndex < 0) {
            log.warn("400 BadRequest: Unable to return log entries, invalid start index.");
            throw new BadRequestException();
        }
        
        // All parameter checks run before the session check, so a malformed request gets 400 even
        // without a valid session.
        HttpSession session = servletRequest.getSession();
        WebApiHelper.isSessionAuthenticated(session);
        Directory directory = getDirectoryFromSession(session);        
        
        try {      
            // Targets the workflowInstance node filtered by id equal to instanceId; the workflow
            // id is not part of the name but is passed as a method argument.
            DirBuilder build = DirBuilder.create("/workflowInstance").appendFilter("id", instanceId);
            log.debug("DirBuilder: " + build.build());
            DirName dn = DirName.createFromString(build.build());

            log.debug("=== Getting log entries workflow " + workflowId + " and instance:" + instanceId + " index: " + startIndex);
            // Calls "getLogEntries" with the start index and then the workflow id, in that order,
            // and casts the result to a record array; any other result type ends as a 500.
            WorkflowLogRecord[] logRecord = (WorkflowLogRecord[]) directory.executeWait(dn, "getLogEntries", new Object[] {startIndex, workflowId}, 10000);  
            
            // the next index follows the highest index returned, or is the start index when none is returned
            int nextIndex = startIndex - 1;
            for (WorkflowLogRecord l : logRecord) {
                if (l.getIndex() > nextIndex){
                    nextIndex = l.getIndex();
                } 
            }
                        
            JSONUtils.JBuilder jbuilder = JSONUtils.create();
            jbuilder.startObject();  
            jbuilder.append("link", WebApiHelper.buildSelfLink(uriInfo));
            // The value sent is one past the highest index seen. For example, start 5 with records
            // 5, 6 and 7 gives 8, while no records gives 5, so the client can repeat the same
            // start.
            jbuilder.append("nextIndex", nextIndex + 1);
            // The JSON has the keys "link", "nextIndex" and "log_entries", with the records in the
            // order the directory returned them.
            jbuilder.append("log_entries", logRecord);
            jbuilder.endObject();
            
            
            ResponseBuilder builder = Response.status(Status.OK);
            builder.entity(jbuilder.toString());
            return builder.build();
        } catch (NotFoundException e) {
            // The catch order differs from getWorkflowLogs, but the mapping is the same: 404, 400,
            // then 500 for DirectoryException and anything else.
            if (log.isDebugEnabled()) {
                log.error("404 NotFound: Unable to get log entries, " + e.getMessage(), e);
            } else {
                log.error("404 NotFound: Unable to get log entries, " + e.getLocalizedMessage());            
            }
            throw new javax.ws.rs.NotFoundException();
        } catch (NotImplementedException e) {
            if (log.isDebugEnabled()) {
                log.error("400 BadRequest: Unable to get log entries, invalid method or parameter, " + e.getMessage(), e);
            } else {
                log.error("400 BadRequest: Unable to get log entries, invalid method or parameter, " + e.getLocalizedMessage());            
            }
            throw new BadRequestException();
        } catch (DirectoryException e) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get log entries, " + e.getMessage(), e);
            } else {
                log.error("501 InternalServerError: Unable to get log entries, " + e.getMessage());            
            }            
            throw new InternalServerErrorException();
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get log entries, " + ex.getMessage(), ex);
            } else {
                log.error("501 InternalServerError: Unable to get log entries, " + ex.getMessage());            
            }              
            throw new InternalServerErrorException();
        }        
    }

    
    /**
     * Returns the session's Directory, or throws 503 when the session has none.
     */
    private Directory getDirectoryFromSession(HttpSession httpSession) {
        Directory dir = sitDirectoryManager.getDirectory(httpSession.getId());
        if(dir == null)
            throw new ServiceUnavailableException();
        return dir;
     }   
    
    /**
     * Applies search defaults to criteria in place. entryClass is always set to WorkflowInstance
     * and requireGroupNull always to true, replacing any caller values. caseSensitive, exactMatch
     * and completeWorkflowMask become true only when they are absent.
     */
    private void buildQueryParameters(Attributes searchCriteria) {
        // With null criteria a new Attributes is created, but only this local parameter refers to
        // it, so the caller's criteria stays null.
        if (searchCriteria == null) {
            searchCriteria = new Attributes();
        }
        searchCriteria.setAttribute("entryClass", "WorkflowInstance");
        if (searchCriteria.getAttribute("caseSensitive") == null) searchCriteria.setAttribute("caseSensitive", true);
        if (searchCriteria.getAttribute("exactMatch") == null) searchCriteria.setAttribute("exactMatch", true);
        if (searchCriteria.getAttribute("assets") == null) {
        }
        if (searchCriteria.getAttribute("users") == null) {
        }
        
        if (searchCriteria.getAttribute("completeWorkflowMask") == null) searchCriteria.setAttribute("completeWorkflowMask", true);
        
        if (searchCriteria.getAttribute("name") == null) {
        }
        
        if (searchCriteria.getAttribute("group") == null) {
        }     
        searchCriteria.setAttribute("requireGroupNull", true);
        
        
        if (searchCriteria.getAttribute("queueName") == null) {
        }        
    }         
}
