package com.dallara.web.utils;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Builds the text of a Situate directory name: the base, then name="value" filters, such as
 * /workflow:state="active",queue="Default"
 */
public class DirBuilder {

    private final String base;

    private final StringBuilder filters = new StringBuilder();

    private DirBuilder(String base) {
        this.base = base;
    }

    public static DirBuilder create(String base) {
        return new DirBuilder(base);
    }

    /**
     * A builder filtering on each query parameter, by its first value
     */
    public static DirBuilder create(String base, MultivaluedMap<String, String> queryParams) {
        DirBuilder builder = new DirBuilder(base);
        queryParams.forEach((name, values) -> builder.appendFilter(name, values.get(0)));
        return builder;
    }

    public DirBuilder appendFilter(String name, String value) {
        if (filters.length() > 0) {
            filters.append(',');
        }
        filters.append(name).append("=\"").append(value).append('"');
        return this;
    }

    public String build() {
        return filters.length() == 0 ? base : base + ":" + filters;
    }
}
