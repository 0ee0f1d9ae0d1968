/*
 * Turns milliseconds into a clock-style string, rounding down to whole seconds.
 */
package com.belridor.kpoplengkap;

import java.util.Locale;

/**
 * Formats track times.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; "0:00" for a negative time.
     */
    public static String format(int millis) {
        if (millis < 0)
            return "0:00";
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
