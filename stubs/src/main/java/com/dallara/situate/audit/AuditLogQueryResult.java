/* Stands in for the Situate client library: the audit log entries a query found, newest first. */
package com.dallara.situate.audit;

import com.dallara.situate.Attributes;

import java.util.List;

public class AuditLogQueryResult {

    private final List<Attributes> entries;

    public AuditLogQueryResult(List<Attributes> entries) {
        this.entries = entries;
    }

    public List<Attributes> getEntries() {
        return entries;
    }
}
