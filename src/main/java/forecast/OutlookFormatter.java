package forecast;

import com.dallezo.loadsheddingnotifier.model.StatusChange;
import com.dallezo.loadsheddingnotifier.status.LoadSheddingStatus;
import com.dallezo.loadsheddingnotifier.status.ScheduleStatus;
import util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** The coming stage changes of a schedule in words, for the outlook card. */
public class OutlookFormatter {

    /**
     * One line per change that starts from now to the end of the days-th day (today is the first),
     * e.g. "Stage 2 from 16:00" or "Not load shedding from 05:00 tomorrow"; "" when none comes.
     */
    public static String describe(Date now, ScheduleStatus schedule, int days) {
        Calendar end = new GregorianCalendar();
        end.setTime(now);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.DAY_OF_YEAR, days);

        StringBuilder text = new StringBuilder();
        for (StatusChange change : schedule.slots) {
            if (!change.startTime.after(now) || !change.startTime.before(end.getTime()))
                continue;
            Calendar start = new GregorianCalendar();
            start.setTime(change.startTime);
            if (text.length() > 0)
                text.append("\n");
            text.append(LoadSheddingStatus.describe(change.stage)).append(" from ")
                    .append(DateUtils.format("HH:mm", start));
            if (DateUtils.isTomorrow(now, start))
                text.append(" tomorrow");
            else if (!DateUtils.isToday(now, start))
                text.append(" on ").append(DateUtils.format("EEEE", start));
        }
        return text.toString();
    }
}
