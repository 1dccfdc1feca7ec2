/*
 * Builds the user record returned by the login API from a login name and a Principal. Group names,
 * login token, domain and encoded principal are all read from the principal once, in the
 * constructor, into final fields. Afterwards the getters only read them.
 */
package com.dallara.web.api.model;

import com.dallara.situate.Principal;

import java.util.ArrayList;

/** 
 * User authentication response structure returned by the 
 *  web 'login' API in response to an API call.
 *
 */
public class User
{
    private final String login;
    private final String[] groups;
    private final String token;
    private final String domain;
    private final String principal;

    public User(String login, Principal prin)
    {
        this.login  = login;

        ArrayList<String> groups = new ArrayList<String>();

        String[] sgroups = prin.getSituateGroups();
        for (int i = 0; i < sgroups.length; i++)
        {
            // Keeps the text before the first '@', so "ops@corp" becomes "ops"; entries with no
            // '@' (index -1) or starting with '@' (index 0) are dropped.
            int atind = sgroups[i].indexOf('@');
            if (atind > 0)
            {
                groups.add(sgroups[i].substring(0, atind));
            }
        }
        this.groups = groups.toArray(new String[0]);
        // The token is requested for the same domain value that the next line stores.
        this.token  = prin.getXLoginToken(prin.getSituateDomain());
        this.domain = prin.getSituateDomain();
        this.principal = prin.getEncodedString();
    }

    public String getLogin()
    {
        return this.login;
    }

    public String[] getGroups()
    {
        return this.groups;
    }

    public String getToken()
    {
        return this.token;
    }

    public String getDomain()
    {
        return this.domain;
    }

    public String getPrincipal()
    {
        return this.principal;
    }
}
