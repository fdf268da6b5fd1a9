/*
 * Base for builders that keep one data slot per day of a period, keyed by day start in millis and
 * kept sorted; subclasses supply the empty slot.
 */
package jetbrains.charisma.smartui.report.interval;

import java.util.SortedMap;
import java.util.TreeMap;

import jetbrains.charisma.smartui.parser.date.DatePeriod;

public abstract class DayDistributedDataBuilder<D> {
  protected static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

  protected Long from, to;
  protected Long now;
  protected SortedMap<Long, D> data;

  public DayDistributedDataBuilder(DatePeriod period, Long now) {
    from = period.getFrom();
    to = period.getTo();
    this.now = now;
    data = new TreeMap<>();
    // Days step from the value of from, not from midnight: from 0 and to 2.5 days give slots at 0,
    // 1 and 2 days.
    for (Long day = from; day < to; day = day + MILLIS_PER_DAY) {
      data.put(day, createDayData());
    }
  }

  /**
   * Floors a time to its slot start: from plus 1.5 days maps to from plus 1 day. Integer division
   * truncates toward zero, so a time less than a day before from maps to from.
   */
  protected Long getDayStart(Long timestamp) {
    final long days = (timestamp - from) / MILLIS_PER_DAY;
    return from + MILLIS_PER_DAY * days;
  }

  protected abstract D createDayData();

  public Long getFrom() {
    return from;
  }

  public Long getTo() {
    return to;
  }
}
