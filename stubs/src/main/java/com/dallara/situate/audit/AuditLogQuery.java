/* Stands in for the Situate client library: a query of the audit log, the criteria each entry must meet. */
package com.dallara.situate.audit;

import com.dallara.situate.Attributes;

public class AuditLogQuery {

    private final Attributes criteria;
    private int limit = Integer.MAX_VALUE;

    public AuditLogQuery(String disposition, Attributes criteria) {
        this.criteria = criteria;
    }

    public Attributes getCriteria() {
        return criteria;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
