/* Stands in for the Situate client library: a directory name, /class[:name="value"[,name="value"]...]. */
package com.dallara.situate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirName {

    private static final Pattern FILTER = Pattern.compile("([\\w.-]+)=\"([^\"]*)\"");

    private final String className;
    private final Map<String, String> filters = new LinkedHashMap<>();

    private DirName(String className) {
        this.className = className;
    }

    public static DirName createFromString(String text) {
        String name = text.replaceFirst("^/+", "");
        int colon = name.indexOf(':');
        DirName dirName = new DirName(colon < 0 ? name : name.substring(0, colon));
        if (colon >= 0) {
            Matcher matcher = FILTER.matcher(name.substring(colon + 1));
            while (matcher.find()) {
                dirName.filters.put(matcher.group(1), matcher.group(2));
            }
        }
        return dirName;
    }

    public Attribute getAttribute(String name) {
        String value = filters.get(name);
        return value == null ? null : new Attribute(value);
    }

    public String getClassName() {
        return className;
    }

    public Map<String, String> getFilters() {
        return filters;
    }
}
