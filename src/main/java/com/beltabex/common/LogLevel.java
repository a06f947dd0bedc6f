package com.beltabex.common;

/**
 * Log level used to suppress logging that is not required at current moment
 */
public enum LogLevel {
    Debug, Info, Warn, Error, Mute

}
