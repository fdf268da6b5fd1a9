/*
 * Turns a work item's time period into short readable text, either long form such as "2 hours 5
 * min" or compact form such as "2h 5m".
 */
package jetbrains.youtrack.timetracking.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;

import org.joda.time.Period;

public class Misc {
    public static String getItemDurationRepresentation(Entity item) {
        Period period = ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(item,"IssueWorkItem")).getTimePeriod(item);
        return Misc.getItemPeriodRepresentation(period);
    }

    public static String getItemPeriodRepresentation(Period period) {
        // Only the hour and minute fields are read, so days or weeks are dropped and a zero period
        // gives an empty string.
        int minutes = period.getMinutes();
        int hours = period.getHours();

        // For example, 1h 30m gives "1 hour 30 min", while 2h 0m gives "2 hours " with a trailing
        // space.
        String hStr = hours > 0 ? (hours == 1 ? "1 hour " : "" + hours + " hours ") : "";
        String mStr = minutes > 0 ? minutes + " min" : "";

        return hStr + mStr;
    }

    public static String getItemPeriodRepresentation(Period period, boolean noHours) {
        int minutes = period.getMinutes();
        int hours = period.getHours();

        String mStr = minutes > 0 ? minutes + "m" : "";
        // The space is added only when minutes follow, so 3h 0m gives "3h".
        String hStr = hours > 0 ? hours + "h" + (minutes > 0 ? " " : "") : "";

        return hStr + mStr;
    }
}
