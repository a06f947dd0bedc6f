/*
 * Checked exception for operations the client cannot carry out. Each constructor passes straight
 * to Exception's matching one.
 */
package com.beltabex.common.exceptions;

/**
 * The client can't do what was asked
 */
public class ClientSideException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClientSideException() {
        super();
    }

    public ClientSideException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ClientSideException(String detailMessage) {
        super(detailMessage);
    }

    public ClientSideException(Throwable throwable) {
        super(throwable);
    }
}
