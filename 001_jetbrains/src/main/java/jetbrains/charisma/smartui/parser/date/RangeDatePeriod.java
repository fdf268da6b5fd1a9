/*
 * Holds a date range as two Long bounds, built either from explicit values or by merging two other
 * periods. Equality compares both bounds through DateTimeOperations.
 */
package jetbrains.charisma.smartui.parser.date;

import java.util.TimeZone;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTimeFieldType;

public class RangeDatePeriod extends DatePeriod {

  private Long from;
  private Long to;

  /**
   * The merged range runs from the earlier start to the later end, so it covers both inputs. For
   * example, [10,20] and [5,15] give [5,20].
   */
  public RangeDatePeriod(DatePeriod from, DatePeriod to) {
    this.from = Math.min(from.getFrom(), to.getFrom());
    this.to = Math.max(from.getTo(), to.getTo());
  }

  public RangeDatePeriod(Long from, Long to) {
    this.from = from;
    this.to = to;
  }

  public String getName(TimeZone timeZone) {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public Long getFrom() {
    return from;
  }

  public Long getTo() {
    return to;
  }

  @Override
  public int hashCode() {
    // XOR of the two bound hashes, so (a,b) and (b,a) get the same hash.
    return new Long(from).hashCode() ^ new Long(to).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RangeDatePeriod)) {
      return false;
    }

    RangeDatePeriod that = (RangeDatePeriod) obj;
    // Both bounds must compare EQ, with millisOfSecond passed as the comparison field.
    return DateTimeOperations.compare(from, CompareType.EQ, that.from, DateTimeFieldType.millisOfSecond())
      && DateTimeOperations.compare(to, CompareType.EQ, that.to, DateTimeFieldType.millisOfSecond());
  }

}
