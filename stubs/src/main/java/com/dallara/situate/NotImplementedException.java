/* Stands in for the Situate client library: the entry's class does not carry out the operation. */
package com.dallara.situate;

public class NotImplementedException extends DirectoryException {

    public NotImplementedException(String message) {
        super(message);
    }
}
