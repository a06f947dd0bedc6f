/*
 * Exception type for a download that has already started. Each constructor passes its message and
 * cause unchanged to ClientSideException, while the no-argument one passes nothing.
 */
package com.beltabex.rcontent;

import com.beltabex.common.exceptions.ClientSideException;

public class DownloadingAlreadyStarted extends ClientSideException {
    public DownloadingAlreadyStarted() {
    }

    public DownloadingAlreadyStarted(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DownloadingAlreadyStarted(String detailMessage) {
        super(detailMessage);
    }

    public DownloadingAlreadyStarted(Throwable throwable) {
        super(throwable);
    }
}
