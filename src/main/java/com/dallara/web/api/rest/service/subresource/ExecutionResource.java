package com.dallara.web.api.rest.service.subresource;

import com.dallara.situate.Attributes;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Defines the interface for execution sub-resource services.
 * 
 */
public interface ExecutionResource {
  /**
   * Execute some operational action
   * 
   * @param httpRequest the HTTP request that produced this action
   * @param info included in the response based upon the HTTP request URI
   * @param name the name of the definition model being executed
   * @param actionAttrib the Attributes structure that further identifies the action that is to occur
   * @return the response object that wraps the JSON object resulting from the execution of this action
   * @throws WebApplicationException thrown for any error that occurs while attempting to execute an operation on the
   * specified resource.
   */
  public Response execute(@Context HttpServletRequest httpRequest, @Context UriInfo info,
                          @PathParam("id") String name, Attributes actionAttrib);
}
