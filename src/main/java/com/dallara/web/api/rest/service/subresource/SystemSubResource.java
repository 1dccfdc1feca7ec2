package com.dallara.web.api.rest.service.subresource;

import com.dallara.situate.Attributes;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Defines the interface for the system sub-resource service.
 * 
 */
public interface SystemSubResource {
  /**
   * Execute some operational action
   * 
   * @param httpRequest the HTTP request delivered to __ object
   * @param info set from the HTTP request
   * @param actionAttrib the Attributes structure that further identifies the action that is to occur
   * @return the response object that wraps the JSON object resulting from the execution of this action
   * @throws WebApplicationException thrown for any error that occurs while attempting to execute an operation on the
   * specified host resource.
   */
  public Response execute(@Context HttpServletRequest httpRequest, @Context UriInfo info, Attributes actionAttrib);
}
