/*
 * Callbacks that report the outcome of device registration, passing the new and the previous token
 * on success.
 */
package com.beltabex.push;

interface RegistrationListener {
    void onRegistrationSucceeded(String newToken, String oldToken) throws Exception;
    void onRegistrationFailed(String message);
}
