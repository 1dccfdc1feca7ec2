/*
 * Carries a user name and password as plain mutable fields, with no check on either value, not
 * even for null.
 */
package com.dallara.web.api.model;

/**
 * Credentials sent to the web 'login' API
 */
public class LoginInfo
{
    private String user;
    private String password;

    public String getUser()
    {
        return this.user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return this.password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
