/* Stands in for the Situate client library: the failure of a directory operation. */
package com.dallara.situate;

import java.util.Locale;

public class DirectoryException extends Exception {

    public DirectoryException() {
        super();
    }

    public DirectoryException(String message) {
        super(message);
    }

    public String getLocalizedMessage(Locale locale) {
        return getLocalizedMessage();
    }
}
