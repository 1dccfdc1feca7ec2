/* Stands in for the Situate client library: the directory holds no such entry. */
package com.dallara.situate;

public class NotFoundException extends DirectoryException {

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
}
