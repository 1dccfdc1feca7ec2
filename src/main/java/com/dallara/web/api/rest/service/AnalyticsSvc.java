/*
 * JAX-RS contract for a single JSON-in, JSON-out GET whose request body arrives as an Attributes
 * and whose reply carries workflow task runtime statistics.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Attributes;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public interface AnalyticsSvc
{
    /**
     * Return the runtime statistics of a workflow task
     * 
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getStats(Attributes stats);

}
