/* Stands in for the Situate client library: the operation did not end in time. */
package com.dallara.situate;

public class TimeoutException extends DirectoryException {
}
