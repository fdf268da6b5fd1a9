/*
 * Wraps the period that a range entity yields and clamps its ends to now; the name and description
 * come from the wrapped period unchanged.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import java.util.TimeZone;

/**
 * The period of a report's range at a given time, cut off at that time: a report has no data
 * from the future.
 */
public class PeriodWithoutFuture extends DatePeriod {
  private final DatePeriod period;
  private final Long now;

  public PeriodWithoutFuture(Entity range, Long now) {
    // The period is fetched once, through the persistent class instance for the range entity.
    this.period = ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(range, "AbstractTimeRange")).getRange(now, range);
    this.now = now;
  }

  public String getName(TimeZone timeZone) {
    return period.getName(timeZone);
  }

  public String getDescription() {
    return period.getDescription();
  }

  public Long getFrom() {
    Long from = period.getFrom();
    // A start after now moves to now: from 300 with now 200 gives 200, while a null from or a null
    // now leaves from as it is.
    return (from != null && now != null && from > now ? now : from);
  }

  public Long getTo() {
    Long to = period.getTo();
    // An open end becomes now, even when now is null; to 300 with now 200 gives 200, and to 100
    // stays 100.
    return (to == null || now != null && to > now ? now : to);
  }
}
