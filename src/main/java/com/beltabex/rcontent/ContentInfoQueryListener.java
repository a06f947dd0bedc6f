/*
 * Callback for a single-item info request, giving either the parsed item or an error message.
 */
package com.beltabex.rcontent;

public interface ContentInfoQueryListener {
    void querySucceeded(ContentImpl contentInfo);
    void queryFailed(String message);
}
