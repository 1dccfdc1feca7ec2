/*
 * Answers audit-log queries for a web session. The request body and the URL query parameters are
 * merged into one Attributes, which selects a disposition and feeds a query object built by
 * WebApiHelper. The session's own Directory then runs the getEntries2 operation on the /audit
 * node, waiting up to 20000 ms. The result is written with a self link into a JSON object. A
 * session-authentication helper runs first, and the directory lookup runs next. Directory failures
 * are logged and mapped to 400, 404 or 500 JAX-RS exceptions.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.JSONUtils.JBuilder;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.TypeException;
import com.dallara.situate.audit.AuditLogQuery;
import com.dallara.situate.audit.AuditLogQueryResult;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.utils.DirBuilder;
import com.dallara.web.utils.WebApiHelper;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditLogSvcImpl implements AuditLogSvc
{
    private static final Log log = LogFactory.getLog(AuditLogSvcImpl.class);

    /**
     * Looks up a user's Directory by servlet session id; the constructor guarantees it is set.
     */
    private SituateLoginService sitDirectoryManager;

    /**
     * @param sitDirectoryManager
     */
    @Inject
    public AuditLogSvcImpl(SituateLoginService sitDirectoryManager)
    {
        // Rejecting a missing manager at construction keeps every later lookup from meeting a null
        // field.
        if (sitDirectoryManager == null)
        {
            throw new WebApplicationException("Unable get workflow resource, dirManager object is null",
                    Status.INTERNAL_SERVER_ERROR);
        }
        this.sitDirectoryManager = sitDirectoryManager;
        log.debug("Instantiating AuditLogSvc...");
    }

    /**
     * Fetch log entries from the audit repository
     * 
     * @param req
     * @param uriInfo
     * @param attrs
     */
    @Override
    public Response queryAuditRepo(HttpServletRequest req, UriInfo uriInfo, Attributes attrs)
    {
        Any any = null;
        // Default disposition, used when none is supplied or the supplied value is not a string.
        String disposition = "l24";
        // Fixed cap of 1000 entries. It is applied after the query is built, so it replaces any
        // limit the helper set.
        int limit = 1000;

        Response response;
        HttpSession session = req.getSession();

        // Check if session is authenticated
        WebApiHelper.isSessionAuthenticated(session);

        // The merge runs before disposition is read, so a disposition in the URL is seen here and
        // replaces a body value with the same key.
        attrs = buildQueryParameters(attrs, uriInfo);

        // Check for disposition
        if ((any = attrs.getAttribute("disposition")) != null)
        {
            try
            {
                // A non-string value throws TypeException and leaves the default in place.
                disposition = any.getString();
            } catch (TypeException e)
            {   
                log.debug("Invalid diposition value passed, using default.");
            }
        }

        // Build the audit log query object
        AuditLogQuery auditLogQuery = WebApiHelper.buildAuditLogQuery(disposition, attrs);

        auditLogQuery.setLimit(limit);

        // Fetched outside the try, so the 503 for a session without a directory passes through
        // unchanged and is not turned into a 500 by the catch-all.
        Directory dir = getDirectoryFromSession(session);

        try
        {
            DirBuilder dirBuilder = DirBuilder.create("/audit");
            DirName auditLogDirName = DirName.createFromString(dirBuilder.build());

            log.info("DirBuilder: " + dirBuilder.build());

            log.debug("=== Getting audit log query results");

            // Runs getEntries2 with the query as its only argument and waits up to 20000 ms. The
            // result is cast, so an unexpected return type ends in the generic catch as a 500.
            AuditLogQueryResult auditLogQueryResult = (AuditLogQueryResult) dir.executeWait(auditLogDirName,
                    "getEntries2", new Object[] { auditLogQuery }, 20000);

            // The body is a hand-built JSON string with keys "link" and "auditLogQueryResult", set
            // directly as the entity.
            JBuilder jb = JSONUtils.create();
            jb.startObject();
            jb.append("link", WebApiHelper.buildSelfLink(uriInfo));
            jb.append("auditLogQueryResult", auditLogQueryResult);
            jb.endObject();
            ResponseBuilder responseBuilder = Response.status(Status.OK);
            responseBuilder.entity(jb.toString());
            response = responseBuilder.build();

        } catch (NotImplementedException e)
        {

            // The full stack trace is logged only when debug is on; otherwise only the message is
            // logged. The client gets 400.
            if (log.isDebugEnabled())
            {
                log.error("400 BadRequest: Unable to get audit log events, invalid method or parameter, "
                        + e.getMessage(), e);
            } else
            {
                log.error("400 BadRequest: Unable to get audit log events, invalid method or parameter, "
                        + e.getLocalizedMessage());
            }
            throw new BadRequestException();

        } catch (NotFoundException e)
        {
            // A directory not-found reply becomes a JAX-RS 404.
            if (log.isDebugEnabled())
            {
                log.error("404 NotFound: Unable to get audit logs, " + e.getMessage(), e);
            } else
            {
                log.error("404 NotFound: Unable to get audit logs, " + e.getLocalizedMessage());
            }
            // Fully qualified because the simple name NotFoundException is already imported from
            // the directory package.
            throw new javax.ws.rs.NotFoundException();
        }

        catch (DirectoryException e)
        {
            // Any other directory error becomes an InternalServerErrorException, status 500.
            if (log.isDebugEnabled())
            {
                log.error("501 InternalServerError: Unable to get audit logs, " + e.getMessage(), e);
            } else
            {
                log.error("501 InternalServerError: Unable to get audit logs, " + e.getMessage());
            }
            throw new InternalServerErrorException();
        } catch (Exception e)
        {
            // Catch-all, which includes a ClassCastException from the result cast; also mapped to
            // 500.
            if (log.isDebugEnabled())
            {
                log.error("501 InternalServerError: Unable to get audit logs, " + e.getMessage(), e);
            } else
            {
                log.error("501 InternalServerError: Unable to get audit logs, " + e.getMessage(), e);
            }
            throw new InternalServerErrorException();
        }
        return response;
    }

    /**
     * Get the directory object(user SitUnit) user the specified sessions context
     * 
     * @param session
     * @return
     */
    private Directory getDirectoryFromSession(HttpSession session)
    {
        // Keyed by the servlet session id; a null result ends the request with 503 Service
        // Unavailable.
        Directory dir = sitDirectoryManager.getDirectory(session.getId());
        if (dir == null)
        {
            throw new ServiceUnavailableException();
        }
        return dir;
    }

    /**
     * Merge the request query parameters into the given attributes
     * 
     * @param attrs
     * @param uriInfo
     * @return the attributes holding the query parameters
     */
    private Attributes buildQueryParameters(Attributes attrs, UriInfo uriInfo)
    {
        // A null body is replaced by an empty Attributes, so the caller's attribute lookups always
        // have an object to work on.
        if (attrs == null)
        {
            attrs = new Attributes();
        }

        Set<String> queryKeys = null;
        if (uriInfo != null)
        {
            // Passing true asks JAX-RS for URL-decoded values.
            MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(true);
            queryKeys = queryParameters.keySet();
            List<String> paramList = null;
            StringBuilder attrValue = null;

            for (String key : queryKeys)
            {
                // When the body has no level, the first URL value is parsed to an int, and a
                // non-number gives 400. When the body already has a level, this test fails and the
                // else branch stores the URL values as a string instead. For example, body level 3
                // with ?level=5 ends as the string "5".
                if (key.equals("level") && attrs.getAttribute("level") == null)
                {
                    try
                    {
                        attrs.setAttribute("level", Integer.parseInt(queryParameters.getFirst(key)));
                    } catch (NumberFormatException e)
                    {
                        throw new BadRequestException("Unable to get audit logs, invalid level value");
                    }
                } else
                {
                    // Empty keys are skipped.
                    if (key != null && key.length() > 0)
                    {
                        paramList = queryParameters.get(key);
                        if (paramList != null)
                        {
                            // build comma delimited string for multiple vaue parameters
                            attrValue = new StringBuilder();
                            for (String paramValue : paramList)
                            {
                                // Several values for one key are joined with commas, e.g.
                                // ?source=a&source=b stores "a,b".
                                if (attrValue.length() == 0)
                                {
                                    attrValue.append(paramValue);
                                } else
                                {
                                    attrValue.append(",").append(paramValue);
                                }
                            }
                            // Overwrites any body attribute of the same name.
                            attrs.setAttribute(key, attrValue.toString());
                            log.debug("Found query parameter key: " + key + " value: " + attrValue.toString());

                        }
                    }
                }
            }
        }       
        return attrs;
    }
 }
