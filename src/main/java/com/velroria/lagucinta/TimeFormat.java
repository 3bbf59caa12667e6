/*
 * Turns milliseconds into clock text using truncating integer division.
 */
package com.velroria.lagucinta;

import java.util.Locale;

/** Track times as the player shows them. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // 3,725,000 ms is 3725 s, shown as 1:02:05; 75,000 ms is shown as 1:15. Locale.US keeps
        // the digits ASCII.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
