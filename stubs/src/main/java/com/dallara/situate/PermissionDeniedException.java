/* Stands in for the Situate client library: the logged-in user may not write the entry. */
package com.dallara.situate;

public class PermissionDeniedException extends DirectoryException {

    public PermissionDeniedException(String message) {
        super(message);
    }
}
