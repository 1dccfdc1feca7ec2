/* Stands in for the Situate client library: an object that writes its own JSON. */
package com.dallara.situate;

public interface JSONSupport {

    JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder json) throws NoJSONMappingException;
}
