package com.dallara.web.api.rest.service;

import com.dallara.web.auth.SituateLoginService;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AnalyticsSvcLocator is the class used to resolve the sub-resource for the
 * analytics request queries
 * 
 */
@Path("/analytics")
public class AnalyticsSvcLocator
{
    private static final Log log = LogFactory.getLog(AnalyticsSvcLocator.class);

    private SituateLoginService sitDirectoryManager;

    /**
     * @param sitDirectoryManager
     */
    @Inject
    public AnalyticsSvcLocator(SituateLoginService sitDirectoryManager)
    {
        // Failing here turns a missing login service into a 500 at construction, not a null
        // dereference on a later request.
        if (sitDirectoryManager == null)
        {
            throw new WebApplicationException("Unable instantiate analytics service locator, dirManager object is null",
                    Status.INTERNAL_SERVER_ERROR);
        }
        this.sitDirectoryManager = sitDirectoryManager;
        log.debug("Instantiating AnalyticsSvcLocator...");
    }

    /**
     * Handle a GET on the analytics root, answering 200 OK with no body
     * 
     * @param uriInfo
     * 
     * @return
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOptions(@Context HttpServletRequest req, @Context UriInfo uriInfo)
    {
        return Response.status(Status.OK).build();
    }

    /**
     * Delegate to the WorkflowAnalyticsSvcImpl class for handling the HTTP GET endpoint for
     * returning the workflow runtime statistics
     * 
     * @param req
     * @param uriInfo
     * @param format
     * @return the WorkflowAnalyticsSvcImpl sub-resource
     */
    @Path("{format}")
    @Consumes(MediaType.APPLICATION_JSON)
    public AnalyticsSvc getAnalyticsResource(@Context HttpServletRequest req, @Context UriInfo uriInfo,
            @PathParam("format") String format)
    {
        WorkflowAnalyticsSvcImpl analyticsSvcImpl = null;

        // JAX-RS fills {format} from the path, so null is not expected. A null still gives 503
        // rather than a null sub-resource.
        if (format != null)
        {
            // A new sub-resource is built per request, carrying the request, the URI info and the
            // login service.
            analyticsSvcImpl = new WorkflowAnalyticsSvcImpl(format, req, uriInfo, sitDirectoryManager);
            log.debug("Returning sub-resource WorklfowAnalyticsSvc...");
        } else
        {
            log.debug("Failed to create sub-resource AnalyticsSvc...");
            throw new ServiceUnavailableException();
        }
        return analyticsSvcImpl;
    }

}
