package com.dallara.web.api.model;

/**
 * Reply of an API call that returns no data: whether it succeeded, and a message
 */
public class GenericReply
{
    private final boolean successful;
    private final String message;

    public GenericReply(boolean successful, String message)
    {
        this.successful = successful;
        this.message = message;
    }

    public static GenericReply successful()
    {
        return new GenericReply(true, "Successful");
    }

    public static GenericReply failure(String message)
    {
        return new GenericReply(false, message);
    }

    public boolean isSuccessful()
    {
        return this.successful;
    }

    public String getMessage()
    {
        return this.message;
    }
}
