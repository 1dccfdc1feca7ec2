/* Stands in for the Situate client library: a logged-in user's connection to a Situate domain. */
package com.dallara.situate;

public interface Directory {

    Object executeWait(DirName name, String operation, Object[] params, long timeoutMillis)
            throws DirectoryException, NoJSONMappingException;

    DirectoryEnumeration search(DirName name, boolean subtree) throws DirectoryException;

    DirectoryEnumeration search(DirName name, boolean subtree, String[] attributeNames) throws DirectoryException;

    Attributes getAttributes(DirName name) throws DirectoryException;

    Principal getLoginPrincipal();
}
