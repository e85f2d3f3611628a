/*
 * Unchecked exception offering the four usual Throwable constructor forms, passing message and
 * cause straight to RuntimeException without added state.
 */
package com.dortavik.cms.exceptions;

public class SessionUserException extends RuntimeException{

    public SessionUserException() {
        super();
    }

    public SessionUserException(String message, Throwable cause) {
        super(message, cause);
    }

    public SessionUserException(String message) {
        super(message);
    }

    public SessionUserException(Throwable cause) {
        super(cause);
    }
}
