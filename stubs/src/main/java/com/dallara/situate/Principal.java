/* Stands in for the Situate client library: the user a Directory is logged in as. */
package com.dallara.situate;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Principal {

    private final String user;
    private final String domain;
    private final String[] groups;
    private final String session = SituateFactory.getInstance().makeGUID();

    public Principal(String user, String domain, String[] groups) {
        this.user = user;
        this.domain = domain;
        this.groups = groups;
    }

    public String[] getSituateGroups() {
        String[] situateGroups = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            situateGroups[i] = groups[i] + "@" + domain;
        }
        return situateGroups;
    }

    public String getXLoginToken(String loginDomain) {
        return encode(user + "@" + loginDomain + ":" + session);
    }

    public String getSituateDomain() {
        return domain;
    }

    public String getEncodedString() {
        return encode(user + "@" + domain + ":" + String.join(",", getSituateGroups()));
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
