package com.cmcc.sso.util;

import java.util.Calendar;

public final class DateUtils {
    /**
     * whether the epoch milliseconds in the text fall on today; false for null, empty or
     * unreadable text
     */
    public static boolean isToday(String millis) {
        long time;
        try {
            time = Long.parseLong(millis);
        } catch (Exception e) {
            return false;
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
