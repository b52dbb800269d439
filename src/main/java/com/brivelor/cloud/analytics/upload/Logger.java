/*
 * Static logging hooks taking a tag and message, plus a throwable for errors; each body is empty,
 * so calls produce no output.
 */
package com.brivelor.cloud.analytics.upload;

public class Logger {

    public static void logDebug(String tag, String message) {
    }
    public static void logInfo(String tag, String message) {
    }
    public static void logWarn(String tag, String message) {
    }
    public static void logError(String tag, String message, Throwable e) {
    }
}
