package com.beltabex.common;

import android.text.TextUtils;

public final class Log {
    private static final String TAG = "GVClient";

    private static LogLevel mLogLevel = LogLevel.Debug;

    public static void setLogLevel(LogLevel level) {
        mLogLevel = level;
        android.util.Log.v(TAG, "Set logging level: " + level);
    }

    public static LogLevel getLogLevel() {
        return mLogLevel;
    }

    public static void v(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.v(TAG, getLocation() + msg);
        }
    }

    public static void v(String msg, Throwable tr) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.v(TAG, getLocation() + msg, tr);
        }
    }

    public static void fv(String template, Object... args) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.v(TAG, getLocation() + String.format(template, args));
        }
    }

    public static void i(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Info.ordinal()) {
            android.util.Log.i(TAG, getLocation() + msg);
        }
    }

    public static void i(String msg, Throwable tr) {
        if (mLogLevel.ordinal() <= LogLevel.Info.ordinal()) {
            android.util.Log.i(TAG, getLocation() + msg, tr);
        }
    }

    public static void fi(String template, Object... args) {
        if (mLogLevel.ordinal() <= LogLevel.Info.ordinal()) {
            android.util.Log.i(TAG, getLocation() + String.format(template, args));
        }
    }

    public static void d(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.d(TAG, getLocation() + msg);
        }
    }

    public static void d(String msg, Throwable tr) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.d(TAG, getLocation() + msg, tr);
        }
    }

    public static void fd(String template, Object... args) {
        if (mLogLevel.ordinal() <= LogLevel.Debug.ordinal()) {
            android.util.Log.d(TAG, getLocation() + String.format(template, args));
        }
    }

    public static void e(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Error.ordinal()) {
            android.util.Log.e(TAG, getLocation() + msg);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (mLogLevel.ordinal() <= LogLevel.Error.ordinal()) {
            android.util.Log.e(TAG, getLocation() + msg, tr);
        }
    }

    public static void fe(String template, Object... args) {
        if (mLogLevel.ordinal() <= LogLevel.Error.ordinal()) {
            android.util.Log.e(TAG, getLocation() + String.format(template, args));
        }
    }

    public static void w(String msg) {
        if (mLogLevel.ordinal() <= LogLevel.Warn.ordinal()) {
            android.util.Log.w(TAG, getLocation() + msg);
        }
    }

    public static void w(String msg, Throwable tr) {
        if (mLogLevel.ordinal() <= LogLevel.Warn.ordinal()) {
            android.util.Log.w(TAG, getLocation() + msg, tr);
        }
    }

    public static void fw(String template, Object... args) {
        String message = String.format(template, args);
        android.util.Log.w(TAG, getLocation() + message);
    }

    /**
     * Utility method for getting class, method and line from the stacktrace
     * 
     * 
     * @return String containing class, method and line number information in
     *         the format [class:method:line]:
     */
    private static String getLocation() {
        final String unknown = "[]: ";

        final String logClassName = Log.class.getName();
        String className;
        String methodName;
        int lineNumber;

        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;
        for (int i = 0; i < traces.length; i++) {
            StackTraceElement trace = traces[i];
            try {
                if (found) {
                    if (!trace.getClassName().startsWith(logClassName)) {
                        // First called location from outside
                        // of Log class
                        methodName = trace.getMethodName();
                        lineNumber = trace.getLineNumber();
                        // Getting class name of the function is tricky
                        // because of anonymous inner classes
                        Class<?> loadedByClass = Class.forName(trace.getClassName());
                        className = getClassName(loadedByClass);
                        return "[" + className + ":" + methodName + ":" + lineNumber + "]: ";
                    }
                } else if (trace.getClassName().startsWith(logClassName)) {
                    found = true;
                }
            } catch (ClassNotFoundException e) {
            }
        }
        return unknown;
    }

    /**
     * Get correct data class name, even if it is in anonymous inner class
     * 
     * @param cls
     *            Class instance
     * @return actual class name
     */
    private static String getClassName(Class<?> cls) {
        if (cls != null) {
            if (!TextUtils.isEmpty(cls.getSimpleName())) {
                return cls.getSimpleName();
            }
            return getClassName(cls.getEnclosingClass());
        }
        return "";
    }
}
