/* Stands in for the Situate client library: the entry is disabled. */
package com.dallara.situate;

public class ObjectDisabledException extends DirectoryException {

    public ObjectDisabledException(String message) {
        super(message);
    }
}
