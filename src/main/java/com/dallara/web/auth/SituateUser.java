package com.dallara.web.auth;

import com.dallara.situate.Directory;

/**
 * A logged-in user and its Directory on the Situate domain
 */
public class SituateUser {

    private final String name;

    private final Directory directory;

    public SituateUser(String name, Directory directory) {
        this.name = name;
        this.directory = directory;
    }

    public String getName() {
        return name;
    }

    public Directory getDirectory() {
        return directory;
    }
}
