/* Stands in for the Situate client library: the entries a directory search found. */
package com.dallara.situate;

import java.util.Iterator;
import java.util.List;

public class DirectoryEnumeration {

    public record Entry(DirName name, Attributes attributes, Acl acl) {
    }

    private final Iterator<Entry> entries;
    private Entry current;

    public DirectoryEnumeration(List<Entry> entries) {
        this.entries = entries.iterator();
    }

    public boolean next() {
        current = entries.hasNext() ? entries.next() : null;
        return current != null;
    }

    public DirName getName() {
        return current.name();
    }

    public Attributes getAttributes() {
        return current.attributes();
    }

    public Acl getAcl() {
        return current.acl();
    }
}
