/* Stands in for the Situate client library: opens Directories on the stand-in server and makes ids. */
package com.dallara.situate;

import com.dallara.situate.standin.SituateDomain;

import java.util.UUID;

public class SituateFactory {

    private static final SituateFactory INSTANCE = new SituateFactory();

    public static SituateFactory getInstance() {
        return INSTANCE;
    }

    public String makeGUID() {
        return UUID.randomUUID().toString();
    }

    public Directory createDirectory(String domain, String user, String password) throws DirectoryException {
        return SituateDomain.get().login(domain, user, password);
    }
}
