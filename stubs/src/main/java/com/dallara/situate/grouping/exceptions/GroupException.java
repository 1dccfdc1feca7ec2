/* Stands in for the Situate client library: a workflow group operation failed. */
package com.dallara.situate.grouping.exceptions;

import com.dallara.situate.DirectoryException;

public class GroupException extends DirectoryException {

    public GroupException(String message) {
        super(message);
    }
}
