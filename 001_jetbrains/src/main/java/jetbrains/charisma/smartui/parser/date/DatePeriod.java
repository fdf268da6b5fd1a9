/*
 * Base for named and literal date ranges. Subclasses supply getFrom and getTo as epoch
 * milliseconds, or null for an open side. matches and the filter methods read those bounds to test
 * one timestamp or to narrow an entity query. Bounds come from getDateTimeForCurrentUser, so they
 * are relative to the current time and recomputed on every call.
 */
package jetbrains.charisma.smartui.parser.date;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.TimeZone;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;

public abstract class DatePeriod {
  public abstract String getName(TimeZone timeZone);

  public abstract String getDescription();

  /**
   * @return null or time in milliseconds, when the period starts
   */
  public abstract Long getFrom();

  /**
   * @return null or time in milliseconds, when the period ends
   */
  public abstract Long getTo();

  /**
   * A null timestamp never matches. Otherwise both bounds are inclusive and a bound equal to null
   * is not checked, so a period with both bounds null matches every non-null timestamp. For from =
   * 100 and to = 200, timestamps 100 and 200 match and 201 does not.
   */
  public boolean matches(Long timestamp) {
    boolean result = false;
    if (DateTimeOperations.compare(timestamp, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      result = true;
      Long to = getTo();
      Long from = getFrom();
      if (DateTimeOperations.compare(from, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        result = DateTimeOperations.compare(from, CompareType.LE, timestamp, DateTimeFieldType.millisOfSecond());
      }
      if (DateTimeOperations.compare(to, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        result = result && DateTimeOperations.compare(timestamp, CompareType.LE, to, DateTimeFieldType.millisOfSecond());
      }
    }
    return result;
  }

  /**
   * Each present bound adds a half-open PropertyRange on the Issue "created" property, with the
   * other end at infinity. Applying both in turn leaves issues created between from and to, and a
   * null bound leaves that side unfiltered.
   */
  public Iterable<Entity> filterByCreated(Iterable<Entity> issues, final Entity me) {
    Long to = getTo();
    Long from = getFrom();
    if (DateTimeOperations.compare(from, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      issues = QueryOperations.query(issues, "Issue", new PropertyRange("created", from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)));
    }
    if (DateTimeOperations.compare(to, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      issues = QueryOperations.query(issues, "Issue", new PropertyRange("created", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), to));
    }
    return issues;
  }

  /**
   * Same as filterByCreated, on the "updated" property.
   */
  public Iterable<Entity> filterByUpdated(Iterable<Entity> issues, final Entity me) {
    Long to = getTo();
    Long from = getFrom();
    if (DateTimeOperations.compare(from, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      issues = QueryOperations.query(issues, "Issue", new PropertyRange("updated", from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)));
    }
    if (DateTimeOperations.compare(to, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      issues = QueryOperations.query(issues, "Issue", new PropertyRange("updated", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), to));
    }
    return issues;
  }

  /**
   * Same as filterByCreated, on the "resolved" property.
   */
  public Iterable<Entity> filterByResolved(Iterable<Entity> issues, final Entity me) {
    Long to = getTo();
    Long from = getFrom();
    if (DateTimeOperations.compare(from, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      issues = QueryOperations.query(issues, "Issue", new PropertyRange("resolved", from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)));
    }
    if (DateTimeOperations.compare(to, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      issues = QueryOperations.query(issues, "Issue", new PropertyRange("resolved", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), to));
    }
    return issues;
  }

  /**
   * Filters IssueComment entities by their "created" property. isNotNull takes the place of the
   * not-equal-to-null comparison used by the issue filters.
   */
  public Iterable<Entity> filterByCommented(Iterable<Entity> comments, final Entity me) {
    Long to = getTo();
    Long from = getFrom();
    if (DateTimeOperations.isNotNull(from)) {
      comments = QueryOperations.query(comments, "IssueComment", new PropertyRange("created", from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)));
    }
    if (DateTimeOperations.isNotNull(to)) {
      comments = QueryOperations.query(comments, "IssueComment", new PropertyRange("created", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), to));
    }
    return comments;
  }

  /**
   * Returns the current instant in the resident user's time zone. When there is no current user,
   * it uses the time zone named by the application's default time zone id.
   */
  protected static DateTime getDateTimeForCurrentUser() {
    Entity user = CurrentUserResidence.getResident();
    DateTime d;
    if (!EntityOperations.equals(user, null)) {
      d = new DateTime(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getTimeZone(user));
    } else {
      d = new DateTime(DateTimeZone.forTimeZone(TimeZone.getTimeZone(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getDefaultTimeZoneId(((Entity) ServiceLocator.getBean("applicationMetaData"))))));
    }
    return d;
  }

}
