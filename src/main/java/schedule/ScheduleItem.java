package schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One row of an area's schedule page: a load-shedding slot from start to end at stage (1 to 8).
 * exactStage: the slot applies at that stage only, else at that stage and every one above.
 * dateHeader is the day's heading for the first slot of a day ("Monday, 5 December"), else "".
 */
public class ScheduleItem {
    public final Calendar start;
    public final Calendar end;
    public final int stage;
    public final boolean exactStage;
    public final String dateHeader;

    public ScheduleItem(Calendar start, Calendar end, int stage, boolean exactStage, String dateHeader) {
        this.start = start;
        this.end = end;
        this.stage = stage;
        this.exactStage = exactStage;
        this.dateHeader = dateHeader;
    }

    /** Whether load shedding at stage (0 none, below 0 unknown) includes this slot. */
    public boolean appliesAt(int stage) {
        if (stage <= 0)
            return false;
        return exactStage ? this.stage == stage : this.stage <= stage;
    }

    /**
     * The items of stages 1 to 4. A day heading of a left-out item moves to the day's next item
     * kept, so each day still starts with its heading.
     */
    public static List<ScheduleItem> withoutStage5To8(List<ScheduleItem> items) {
        List<ScheduleItem> kept = new ArrayList<>();
        String heading = "";
        for (ScheduleItem item : items) {
            if (!item.dateHeader.isEmpty())
                heading = item.dateHeader;
            if (item.stage >= 5)
                continue;
            kept.add(item.dateHeader.equals(heading) ? item
                    : new ScheduleItem(item.start, item.end, item.stage, item.exactStage, heading));
            heading = "";
        }
        return kept;
    }
}
