/*
 * Holds a login outcome, set through the three-argument constructor or, apart from the user,
 * through setters.
 */
package com.dallara.web.api.model;

/**
 * Reply of the web 'login' API: the user, and whether the login succeeded
 */
public class LoginReply
{
    private User user;
    private boolean successful;
    private String message;

    /**
     * Leaves user and message null and successful false until setters run.
     */
    public LoginReply()
    {
    }

    public LoginReply(User user, boolean successful, String message)
    {
        this.user = user;
        this.successful = successful;
        this.message = message;
    }

    /**
     * User has no setter, so only the three-argument constructor can give it a value.
     */
    public User getUser()
    {
        return this.user;
    }

    public boolean isSuccessful()
    {
        return this.successful;
    }

    public void setSuccessful(boolean successful)
    {
        this.successful = successful;
    }

    public String getMessage()
    {
        return this.message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
