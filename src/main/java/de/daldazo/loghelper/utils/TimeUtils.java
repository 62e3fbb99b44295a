package de.daldazo.loghelper.utils;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Utilities for time/date
 */
public class TimeUtils {

    private static final int ONE_MILLISECOND = 1;
    private static final int ONE_SECOND = 1000;
    private static final int ONE_MINUTE = 60000;
    private static final int ONE_HOUR = 3600000;
    private static final int ONE_DAY = 86400000;

    /**
     * Convert and format the duration to normalized time format
     * @param duration : the duration of a particular process
     * @return {@link java.lang.String}
     */
    public static String getNormalizedTime(Duration duration) {
        if(duration != null) {
            return getNormalizedTime(duration.toMillis());
        }
        return null;
    }

    /**
     * Convert and format the duration to normalized time format
     * @param millis : the duration of a particular process in millis
     * @return {@link String}
     */
    public static String getNormalizedTime(long millis) {
        // Whole seconds within the minute are added to the millisecond fraction, e.g. 125500 ms
        // gives 5 + 0.5 = 5.5, printed as "02 min 5.500 sec".
        double seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
                + (millis % ONE_SECOND) / 1000.0;
        String tookTime;
        // The largest unit reached picks the format, e.g. 90061001 ms gives "1 day(s) 01 hr(s) 01
        // min 1.001 sec".
        if(millis >= ONE_DAY) {
            tookTime = String.format("%d day(s) %02d hr(s) %02d min %.3f sec",
                    TimeUnit.MILLISECONDS.toDays(millis),
                    TimeUnit.MILLISECONDS.toHours(millis) % 24,
                    TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
                    seconds);
        } else if(millis >= ONE_HOUR) {
            // Hours are not reduced modulo 24 here, because this branch only runs below one day.
            tookTime = String.format("%02d hr(s) %02d min %.3f sec",
                    TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) % 60,
                    seconds);

        } else if(millis >= ONE_MINUTE) {
            tookTime = String.format("%02d min %.3f sec",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    seconds);
        } else {
            tookTime = String.format("%.3f sec", seconds);
        }
        return tookTime;
    }
}
