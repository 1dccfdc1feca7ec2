/*
 * Declares the JAX-RS contract for workflow groups under /workflowGroups. It reads one group by id
 * or lists all, deletes by id, creates with POST, replaces with PUT and describes the resource
 * with OPTIONS. Create and update take the raw request stream, so the JSON body is parsed by the
 * implementation.
 */
package com.dallara.web.api.rest.service;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/workflowGroups")
public interface WorkflowGroupSvc {

    /**
     * Interface fields are implicitly public, static and final, so any class can read this name
     * without an instance.
     */
    static final String RESOURCE_PATH_NAME = "group";

    @GET
    @Path("{id}")
    @Produces({"application/json"})
    Response getGroup(
            @Context HttpHeaders httpHeaders,
            @Context HttpServletRequest req,
            @Context UriInfo uriInfo,
            @PathParam("id") String id);

    @GET
    @Produces({"application/json"})
    Response getGroups(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo);

    @DELETE
    @Path("{id}")
    Response deleteGroup(
            @Context HttpServletRequest req,
            @Context UriInfo uriInfo,
            @PathParam("id") String id);

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    Response addGroup(
            @Context HttpServletRequest req,
            @Context UriInfo uriInfo,
            InputStream is);

    /**
     * PUT is mapped to the collection path with no {id} segment, so any identification of the
     * group comes from the body stream.
     */
    @PUT
    @Consumes({"application/json"})
    @Produces({"application/json"})
    Response updateGroup(
            @Context HttpServletRequest req,
            @Context UriInfo uriInfo,
            InputStream is);

    /**
     * Takes only UriInfo, with no request or session parameter, so the options can be built
     * without the caller's session.
     */
    @OPTIONS
    @Produces({"application/json"})
    Response getOptions(@Context UriInfo uriInfo);
}
