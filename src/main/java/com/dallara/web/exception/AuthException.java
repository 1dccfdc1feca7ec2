package com.dallara.web.exception;

/**
 * The Situate server refused a login or a password change
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
