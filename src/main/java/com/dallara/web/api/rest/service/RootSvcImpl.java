/*
 * Serves the API root: a GET on the base path returns a list of Link objects, rendered as JSON or
 * XML. The first link points at the request's own absolute path and the second at the path of
 * WorkflowSvcImpl. Both come from the static buildResourceLink, which starts from the absolute
 * path and, when given a class, appends that class's @Path.
 */
package com.dallara.web.api.rest.service;

import com.dallara.web.model.Link;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/")
public class RootSvcImpl implements RootSvc {

    private static final Log log = LogFactory.getLog(RootSvcImpl.class);

    @Override
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response options(@Context UriInfo uriInfo) {
        // Without UriInfo no href can be built, so the request fails with a 500 rather than
        // returning links with null hrefs.
        if (uriInfo == null) {
            throw new InternalServerErrorException("Unable to obtain OPTIONS, uriInfo is null");
        }
        System.out.println("Getting options for base resource");
        log.debug("Getting options for base resource");
        List<Link> links = new ArrayList<>();
        links.add(this.buildSelfLink(uriInfo));
        links.add(RootSvcImpl.buildResourceLink(uriInfo, WorkflowSvcImpl.class, "workflows"));
        log.debug("Building response object for options");
        // The anonymous GenericEntity subclass keeps the List<Link> element type at runtime, so
        // the JSON or XML writer can serialize the list.
        Response response = Response.ok(new GenericEntity<List<Link>>(links) { }).build();
        return response;
    }

    @Override
    public Link buildSelfLink(UriInfo uriInfo) {
        // A null class leaves the absolute path unchanged, so the self link is the request's own
        // path with rel "self".
        return RootSvcImpl.buildResourceLink(uriInfo, null, "self");
    }

    @SuppressWarnings("unchecked")
    public static Link buildResourceLink(UriInfo uriInfo, Class resourceClass, String relName) {
        Link link = new Link();
        if (uriInfo == null) {
            return null;
        }
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        if (resourceClass != null) {
            ub.path(resourceClass);
        }
        link.setRel(relName);
        link.setHref(ub.build());
        return link;
    }
}
