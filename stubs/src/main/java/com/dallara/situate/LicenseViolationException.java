/* Stands in for the Situate client library: the server's licence does not allow the operation. */
package com.dallara.situate;

public class LicenseViolationException extends DirectoryException {
}
