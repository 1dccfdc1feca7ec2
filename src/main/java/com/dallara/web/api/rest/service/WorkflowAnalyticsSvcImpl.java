/*
 * Serves workflow analytics as a sub-resource that its caller builds with an output format, the
 * request, the UriInfo and the login service. getStats merges URI query parameters into the posted
 * Attributes, adds the format, and asks a fixed host node of the session's Directory to run
 * "getStats". The text reply is cut at its first '{'. If it then contains "Error", the number
 * between the first '[' and the next ']' becomes the HTTP status. Otherwise the reply is wrapped,
 * with a self link, in a 200 JSON body.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.model.Link;
import com.dallara.web.utils.WebApiHelper;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Produces;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowAnalyticsSvcImpl implements AnalyticsSvc {

    private static final Log log = LogFactory.getLog(WorkflowAnalyticsSvcImpl.class);
    private final SituateLoginService sitDirectoryManager;
    private final HttpServletRequest req;
    /**
     * Sent as the "format" attribute, and it overwrites any posted or query value with that name.
     */
    private final String format;
    private final UriInfo uriInfo;

    /**
     * Arguments are stored as given. A null dm later yields 503, and a null uriInfo skips query
     * merging.
     */
    public WorkflowAnalyticsSvcImpl(String format, HttpServletRequest req, UriInfo uriInfo,
            SituateLoginService dm) {
        this.req = req;
        this.uriInfo = uriInfo;
        this.sitDirectoryManager = dm;
        this.format = format;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    @Override
    public Response getStats(Attributes params) {
        Response response = null;
        Directory directory;
        HttpSession session = req.getSession();
        WebApiHelper.isSessionAuthenticated(session);

        // Merging happens outside the try, so the 400 for a bad start or stop value reaches the
        // client unchanged instead of becoming a 500.
        params = buildQueryParameters(params);

        directory = getDirectoryFromSession(session);
        try {
            // This is set after merging, so the constructor's format always wins over the same key
            // in the body or the query.
            params.setAttribute("format", format);
            log.info("Attrs: " + params);
            DirName dirName = DirName.createFromString("//host:id=\"XonaServer\"");
            log.debug("=== Getting workflow analytics results");
            // A null reply makes the next line throw NullPointerException, which ends in 500.
            String tmpStats = (String) directory.executeWait(dirName, "getStats", new Object[]{params}, 20000);
            // Drops any text before the first '{'. If there is no '{', indexOf gives -1 and
            // substring throws, which also ends in 500.
            tmpStats = tmpStats.substring(tmpStats.indexOf("{"));
            StringBuilder json = new StringBuilder();
            Response.ResponseBuilder builder;
            // For example, the reply "{Error [404] no data}" gives tmpErrCode "404] no data}" and
            // errCode "404", so the status is 404 and the whole reply goes into the "Error" field.
            // A missing ']' or a non-numeric code throws, and the result is a 500.
            if (tmpStats.contains("Error")) {
                String tmpErrCode = tmpStats.substring(tmpStats.indexOf('[') + 1);
                String errCode = tmpErrCode.substring(0, tmpErrCode.indexOf(']'));
                json.append("{ \"Error\": \"");
                json.append(tmpStats);
                json.append("\" }");
                builder = Response.status(Integer.parseInt(errCode));
                builder.entity(json.toString());
            } else {
                // The link's toString text is inserted as the link value, and the trimmed reply is
                // inserted as the analytics value without changes.
                Link link = WebApiHelper.buildSelfLink(uriInfo);
                json.append("{ \"link\": ");
                json.append(link.toString());
                json.append(", \"analytics\": ");
                json.append(tmpStats);
                json.append("} ");
                builder = Response.status(Response.Status.OK);
                builder.entity(json.toString());
            }
            response = builder.build();
        } catch (NotImplementedException nie) {
            if (log.isDebugEnabled()) {
                log.error("400 BadRequest: Unable to get audit log events, invalid method or parameter, "
                        + nie.getMessage(), nie);
            } else {
                log.error("400 BadRequest: Unable to get audit log events, invalid method or parameter, "
                        + nie.getLocalizedMessage());
            }
            throw new BadRequestException();
        } catch (NotFoundException nfe) {
            // No match
            if (log.isDebugEnabled()) {
                log.error("404 NotFound: Unable to get audit logs, "
                        + nfe.getMessage(), nfe);
            } else {
                log.error("404 NotFound: Unable to get audit logs, "
                        + nfe.getLocalizedMessage());
            }
            throw new javax.ws.rs.NotFoundException();
        } catch (DirectoryException de) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get audit logs, "
                        + de.getMessage(), de);
            } else {
                log.error("501 InternalServerError: Unable to get audit logs, "
                        + de.getMessage());
            }
            throw new InternalServerErrorException();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("501 InternalServerError: Unable to get audit logs, "
                        + e.getMessage(), e);
            } else {
                log.error("501 InternalServerError: Unable to get audit logs, "
                        + e.getMessage(), e);
            }
            throw new InternalServerErrorException();
        }
        return response;
    }

    /**
     * Posted values win: a query key is copied only when params has no attribute with that name,
     * and empty keys are skipped. Only the first value of a repeated key is used. start and stop
     * must parse as int or the call fails with 400. For example, ?start=5&limit=10 stores start as
     * the int 5 and limit as the string "10".
     */
    private Attributes buildQueryParameters(Attributes params) {
        if (params == null) {
            params = new Attributes();
        }
        if (uriInfo != null) {
            MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
            Set<String> qpKeyset = qParams.keySet();
            Object v;
            for (String key : qpKeyset) {
                if (key != null && key.length() > 0
                        && params.getAttribute(key) == null) {
                    v = qParams.getFirst(key);
                    if (key.equals("stop") || key.equals("start")) {
                        try {
                            v = Integer.parseInt(qParams.getFirst(key));
                        } catch (NumberFormatException e) {
                            throw new BadRequestException("Unable to get workflow analytics, invalid " + key + " value");
                        }
                    }
                    if (v instanceof String) {
                        params.setAttribute(key, (String) v);
                    } else if (v == null) {
                        // A key whose first value is null is stored as a new Attribute rather than
                        // being skipped.
                        params.setAttribute(key, new Attribute());
                    } else if (v instanceof Boolean) {
                        params.setAttribute(key, ((Boolean) v).booleanValue());
                    } else if (v instanceof Integer) {
                        params.setAttribute(key, ((Integer) v).intValue());
                    } else if (v instanceof Long) {
                        params.setAttribute(key, ((Long) v).longValue());
                    } else if (v instanceof Double) {
                        params.setAttribute(key, ((Double) v).doubleValue());
                    }
                }
            }
        }
        return params;
    }

    /**
     * Throws 503 either when no login service was supplied or when it holds no Directory for this
     * session id.
     */
    private Directory getDirectoryFromSession(HttpSession session) {
        // Look up the directory connection for this session
        Directory dir;
        if (sitDirectoryManager == null) {
            throw new ServiceUnavailableException();
        } else {
            dir = sitDirectoryManager.getDirectory(session.getId());
            if (dir == null) {
                throw new ServiceUnavailableException();
            }
        }
        return dir;
    }
}
