/*
 * Returns license information for a web session. After a session-authentication helper runs, the
 * session's Directory executes the no-argument getLicenseInfo2 operation on the /audit node and
 * waits up to 10000 ms. The returned Attributes are wrapped with a self link into a JSON object.
 * Failures are logged and turned into 400 or 500 JAX-RS exceptions, and a session without a
 * directory gives 503.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.JSONUtils.JBuilder;
import com.dallara.situate.NotImplementedException;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.utils.DirBuilder;
import com.dallara.web.utils.WebApiHelper;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/license")
public class LicenseSvcImpl implements LicenseSvc
{
    private static final Log log = LogFactory.getLog(LicenseSvcImpl.class);

    private SituateLoginService sitDirectoryManager;

    @Inject
    public LicenseSvcImpl(SituateLoginService sitDirectoryManager)
    {
        // Rejecting a missing manager here keeps getDirectoryFromSession from meeting a null
        // field.
        if (sitDirectoryManager == null)
        {
            throw new WebApplicationException("Unable get workflow resource, dirManager object is null",
                    Status.INTERNAL_SERVER_ERROR);
        }
        this.sitDirectoryManager = sitDirectoryManager;
        log.debug("Instantiating LicenseSvc...");
    }

    @Override
    public Response getLicenseInfo(HttpServletRequest req, UriInfo uriInfo)
    {
        Response response;
        HttpSession session = req.getSession();

        // Check if session is authenticated
        WebApiHelper.isSessionAuthenticated(session);

        // Looked up before the try, so its 503 passes through unchanged instead of being caught
        // and turned into a 500.
        Directory dir = getDirectoryFromSession(session);

        try
        {
            // The license operation is addressed to the same /audit node that serves audit-log
            // queries.
            DirBuilder dirBuilder = DirBuilder.create("/audit");
            DirName auditLogDirName = DirName.createFromString(dirBuilder.build());

            log.debug("=== Requesting license info");

            // The result is cast to Attributes, so any other return type lands in the generic
            // catch as a 500.
            Attributes licenseInfoAttrs = (Attributes) dir.executeWait(auditLogDirName, // directory name
                    "getLicenseInfo2", // license info op name
                    new Object[0], // operation parameters
                    10000);

            // The body is a hand-built JSON string with keys "link" and "licenseInfo".
            JBuilder jb = JSONUtils.create();
            jb.startObject();
            jb.append("link", WebApiHelper.buildSelfLink(uriInfo));
            jb.append("licenseInfo", licenseInfoAttrs);
            jb.endObject();
            ResponseBuilder responseBuilder = Response.status(Status.OK);
            responseBuilder.entity(jb.toString());
            response = responseBuilder.build();

        } catch (NotImplementedException e)
        {

            // The stack trace is logged only with debug on. The client gets 400.
            if (log.isDebugEnabled())
            {
                log.error("400 BadRequest: Unable to get license info, invalid method or parameter, "
                        + e.getMessage(), e);
            } else
            {
                log.error("400 BadRequest: Unable to get license info, invalid method or parameter, "
                        + e.getLocalizedMessage());
            }
            throw new BadRequestException();

        } catch (DirectoryException e)
        {
            // Other directory errors, and any exception in the catch-all below, become status 500.
            if (log.isDebugEnabled())
            {
                log.error("501 InternalServerError: Unable to get license info, " + e.getMessage(), e);
            } else
            {
                log.error("501 InternalServerError: Unable to get license info, " + e.getMessage());
            }
            throw new InternalServerErrorException();
        } catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                log.error("501 InternalServerError: Unable to get license info, " + e.getMessage(), e);
            } else
            {
                log.error("501 InternalServerError: Unable to get license info, " + e.getMessage(), e);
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
        // Keyed by the servlet session id; no directory for that id ends the request with 503.
        Directory dir = sitDirectoryManager.getDirectory(session.getId());
        if (dir == null)
        {
            throw new ServiceUnavailableException();
        }
        return dir;
    }

}
