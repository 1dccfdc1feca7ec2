/* Stands in for the Situate client library: a value has no JSON form. */
package com.dallara.situate;

public class NoJSONMappingException extends Exception {

    public NoJSONMappingException(String message) {
        super(message);
    }
}
