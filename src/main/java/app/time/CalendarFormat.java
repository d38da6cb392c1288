package app.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats a calendar's time with a {@link SimpleDateFormat} pattern, in the calendar's time zone.
 */
public class CalendarFormat
{
    public static String format(Calendar calendar, String pattern)
    {
        // A new formatter on each call, with Locale.US so month and day names do not follow the
        // device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
