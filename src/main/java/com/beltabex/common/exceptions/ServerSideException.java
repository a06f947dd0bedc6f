/*
 * Checked exception that keeps the server's status code next to the message; the code is fixed at
 * construction.
 */
package com.beltabex.common.exceptions;

/**
 * The server answered with an error status
 */
public class ServerSideException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public ServerSideException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
