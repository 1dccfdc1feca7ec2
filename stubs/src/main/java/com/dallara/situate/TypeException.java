/* Stands in for the Situate client library: a value is not of the type asked for. */
package com.dallara.situate;

public class TypeException extends Exception {

    public TypeException(String message) {
        super(message);
    }
}
