package de.ixralio.lead2.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHelper {

    /**
     * Current UTC offset of the default time zone in minutes, daylight saving included; for
     * example 120 in Berlin in summer.
     */
    public static int getOffsetMinutes() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    public static String getOffsetMinutesAsString() {
        return String.valueOf(getOffsetMinutes());
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getDateTimeUTC() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
