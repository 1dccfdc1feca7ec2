/*
 * Implements the /system endpoints against the directory connection held for the caller's HTTP
 * session. Each handler passes the session to WebApiHelper.isSessionAuthenticated, then fetches
 * the Directory for the session id from the injected login service. It makes one directory call
 * and writes the result, with a self link, as a JSON string. In the two GET handlers,
 * NotImplementedException maps to 400, while DirectoryException and every other exception map to
 * 500. The locator returns a HelpReportSvcImpl bound to the same Directory.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NotImplementedException;
import com.dallara.web.api.rest.service.subresource.HelpReportSvcImpl;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.utils.DirBuilder;
import com.dallara.web.utils.WebApiHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PathParam;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemSvcImpl implements SystemSvc {

    private static final Log log = LogFactory.getLog(SystemSvcImpl.class);
    /**
     * Maps a session id to its Directory connection. It is checked non-null in the constructor, so
     * later lookups need no null check on the field itself.
     */
    private final SituateLoginService sitDirectoryManager;

    @Inject
    public SystemSvcImpl(SituateLoginService dirManager) {
        // A missing dependency fails at construction with a 500, before any request can reach the
        // field.
        if (dirManager == null) {
            throw new WebApplicationException("Unable get workflow resource, dirManager object is null", Response.Status.INTERNAL_SERVER_ERROR);
        }
        sitDirectoryManager = dirManager;

        log.debug("Instantiating SystemSvc...");
    }

    @Override
    public Response getServerStats(HttpServletRequest request, UriInfo uriInfo) {
        Response response = null;
        Directory directory;
        // getSession() creates a session when none exists, so it never returns null here.
        HttpSession session = request.getSession();
        WebApiHelper.isSessionAuthenticated(session);
        // This is done before the try block so the 503 thrown by getDirectoryFromSession
        // propagates unchanged. Inside the try, the generic Exception handler would turn it into a
        // 500.
        directory = getDirectoryFromSession(session);
        try {
            String sysPath = DirBuilder.create("/audit").build();
            DirName dirName = DirName.createFromString(sysPath);
            log.debug("=== Requesting system statistics info");
            // Runs the "getStatistics2" operation with no arguments on the /audit node and waits
            // for the reply. A reply that is not Attributes throws ClassCastException, which the
            // generic handler turns into a 500.
            Attributes attrs = (Attributes) directory.executeWait(dirName, "getStatistics2", new Object[0], 10000);
            JSONUtils.JBuilder responseBuilder = JSONUtils.create();
            responseBuilder.startObject();
            // The body has the shape {"link": <self link>, "statistics": <attrs>}. It is built as
            // text by the JBuilder and set as a String entity.
            responseBuilder.append("link", WebApiHelper.buildSelfLink(uriInfo));
            responseBuilder.append("statistics", attrs);
            responseBuilder.endObject();
            Response.ResponseBuilder builder = Response.status(Response.Status.OK);
            builder.entity(responseBuilder.toString());
            response = builder.build();
        } catch (NotImplementedException nie) {
            // The stack trace is logged only when debug is enabled; otherwise only the message is
            // logged.
            if (log.isDebugEnabled()) {
                log.error("400 BadRequest: Unable to get system statistics, invalid method or parameter, "
                        + nie.getMessage(), nie);
            } else {
                log.error("400 BadRequest: Unable to get system statistics, invalid method or parameter, "
                        + nie.getLocalizedMessage());
            }
            throw new BadRequestException();
        } catch (DirectoryException de) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get system statistics, "
                        + de.getMessage(), de);
            } else {
                log.error("501 InternalServerError: Unable to get system statistics, "
                        + de.getMessage());
            }
            throw new InternalServerErrorException();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get system statistics, "
                        + e.getMessage(), e);
            } else {
                log.error("501 InternalServerError: Unable to get system statistics, "
                        + e.getMessage(), e);
            }
            throw new InternalServerErrorException();
        }
        return response;
    }

    @Override
    public Response getSituateProperties(HttpServletRequest request, UriInfo uriInfo) {
        Response response = null;
        Directory directory;
        HttpSession session = request.getSession();
        WebApiHelper.isSessionAuthenticated(session);
        directory = getDirectoryFromSession(session);
        try {
            String sysPath = DirBuilder.create("/situate-properties").build();
            DirName dirName = DirName.createFromString(sysPath);
            // Get Situate properties
            DirectoryEnumeration props = null;
            log.debug("=== Requesting system situate properties");
            // Searches the properties node, passing false and an empty attribute-name array as
            // they stand. The returned enumeration is read below.
            props = directory.search(dirName, false, new String[0]);
            JSONUtils.JBuilder responseBuilder = JSONUtils.create();
            responseBuilder.startObject();
            List<Attributes> propList = new ArrayList<>();
            // Drains the enumeration so every entry appears in one JSON array; an empty search
            // yields an empty array rather than an error.
            while (props.next()) {
                Attributes a = props.getAttributes();
                propList.add(a);
            }
            // The body has the shape {"link": <self link>, "situate-properties": [<attributes>,
            // ...]}.
            responseBuilder.append("link", WebApiHelper.buildSelfLink(uriInfo));
            responseBuilder.append("situate-properties", propList);
            responseBuilder.endObject();
            Response.ResponseBuilder builder = Response.status(Response.Status.OK);
            builder.entity(responseBuilder.toString());
            response = builder.build();
        } catch (NotImplementedException nie) {
            if (log.isDebugEnabled()) {
                log.error("400 BadRequest: Unable to get Situate properties, invalid method or parameter, "
                        + nie.getMessage(), nie);
            } else {
                log.error("400 BadRequest: Unable to get Situate properties, invalid method or parameter, "
                        + nie.getLocalizedMessage());
            }
            throw new BadRequestException();
        } catch (DirectoryException de) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get Situate properties, "
                        + de.getMessage(), de);
            } else {
                log.error("501 InternalServerError: Unable to get Situate properties, "
                        + de.getLocalizedMessage());
            }
            throw new InternalServerErrorException();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get Situate properties, "
                        + e.getMessage(), e);
            } else {
                log.error("501 InternalServerError: Unable to get Situate properties, "
                        + e.getLocalizedMessage(), e);
            }
            throw new InternalServerErrorException();
        }
        return response;
    }

    @Override
    public Object findSubResource(HttpServletRequest request, UriInfo uriInfo,
            @PathParam("subResource") String subResource) {
        HttpSession session;
        // A null or empty name is rejected with 400 before the session is touched, so no session
        // is created for a bad path.
        if (subResource == null || subResource.length() == 0) {
            log.debug("Unable to update sub resource, missing or invalid resource name");
            throw new BadRequestException("Unable to update sub resource, missing or invalid resource name");
        }
        session = request.getSession();
        WebApiHelper.isSessionAuthenticated(session);
        // The lookup is done directly rather than through getDirectoryFromSession, so a missing
        // connection yields 500 here instead of 503.
        Directory directory = sitDirectoryManager.getDirectory(session.getId());
        if (directory == null) {
            log.error("Unable to update workflow trigger, cannot connect to directory service");
            throw new InternalServerErrorException(
                    "Unable to update workflow trigger, cannot connect to Situate domain");
        }
        // Only the exact, case-sensitive "help_report" is recognised, and any other segment ends
        // in 404. Each call builds a new HelpReportSvcImpl that shares this session's Directory.
        if (subResource.equals("help_report")) {
            log.info("Creating instance of HelpReportSvcImpl");
            return new HelpReportSvcImpl(directory);
        }
        throw new NotFoundException("Not Found, unable to find workflow sub resource");
    }

    /**
     * Throws 503 when no Directory is registered for the session id, so callers always receive a
     * non-null connection.
     */
    private Directory getDirectoryFromSession(HttpSession session) {
        // Look up the directory connection for this session
        Directory dir = sitDirectoryManager.getDirectory(session.getId());
        if (dir == null) {
            throw new ServiceUnavailableException();
        }
        return dir;
    }
}
