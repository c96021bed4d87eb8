/*
 * Static feature switches. Each getter returns its own flag only while the master switch is on.
 */
package com.dallezo.loadsheddingnotifier;

public class FeatureFlags {
    /**
     * Master switch, false by default. While it is false, every getter returns false whatever its
     * own flag holds.
     */
    public static boolean enabled;
    private static boolean loggingEnabled = true;
    private static boolean debugEnabled = false;
    private static boolean alertsEnabled = true;
    private static boolean twitterEnabled = true;
    private static boolean scheduleEnabled = true;

    public static boolean isAlertsEnabled() { return enabled ? alertsEnabled : false; }
    public static boolean isDebugEnabled() { return enabled ? debugEnabled : false; }
    public static boolean isLoggingEnabled() { return enabled ? loggingEnabled : false; }
}
