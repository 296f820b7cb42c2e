package com.LanmeVel;

/**
 * Formats a playback position for the player's time text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Minutes and two-digit seconds, "m:ss"; minutes are not wrapped into hours. For example,
     * 61000 gives "1:01" and 3725000 gives "62:05". A negative position (none known) gives "0:00".
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
