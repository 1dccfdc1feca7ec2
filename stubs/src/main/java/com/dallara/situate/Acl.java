/* Stands in for the Situate client library: who owns an entry and who else may write it (users or groups). */
package com.dallara.situate;

import java.util.List;

public class Acl {

    private final String owner;
    private final List<String> writers;

    public Acl(String owner, List<String> writers) {
        this.owner = owner;
        this.writers = writers;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getWriters() {
        return writers;
    }
}
