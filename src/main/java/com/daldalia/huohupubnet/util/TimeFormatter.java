/*
 * Builds a 24-hour HH:mm:ss formatter fixed to UTC, so its output does not depend on the device's
 * time zone.
 */
package com.daldalia.huohupubnet.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeFormatter {

    private SimpleDateFormat formatter;

    public TimeFormatter() {
        formatter = new SimpleDateFormat("HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        long now = System.currentTimeMillis();
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
