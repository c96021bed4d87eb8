package util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** Date comparisons by calendar day and formatting in the device's time zone. */
public class DateUtils {

    /** True when a is strictly earlier than b. */
    public static boolean isBefore(Calendar a, Calendar b) {
        return a.before(b);
    }

    /** True when a is strictly later than b. */
    public static boolean isAfter(Date a, Date b) {
        return a.after(b);
    }

    public static String format(String pattern, Calendar calendar) {
        return formatDate(pattern, calendar.getTime());
    }

    public static String formatDate(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static boolean isToday(Date now, Calendar calendar) {
        return sameDay(now, calendar, 0);
    }

    public static boolean isTomorrow(Date now, Calendar calendar) {
        return sameDay(now, calendar, 1);
    }

    /** True when calendar falls on the day that is days after now's day. */
    private static boolean sameDay(Date now, Calendar calendar, int days) {
        Calendar day = new GregorianCalendar();
        day.setTime(now);
        day.add(Calendar.DAY_OF_YEAR, days);
        return day.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }
}
