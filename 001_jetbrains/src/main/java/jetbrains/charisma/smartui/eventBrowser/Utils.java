/*
 * Formats timestamps in the current user's time zone and builds a text label for an event's
 * target. Both timeToString overloads look up the resident user's time zone before printing. One
 * prints with Joda's short date-time style and a null locale; the other uses a caller-given
 * formatter with the English locale.
 */
package jetbrains.charisma.smartui.eventBrowser;

import java.util.Locale;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Utils {

  public static String timeToString(long time) {
    return DateTimeOperations.print(DateTimeOperations.convert(time, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null);
  }

  /**
   * The English locale keeps the printed month and day names the same whatever the server locale
   * is.
   */
  public static String timeToString(long time, DateTimeFormatter formatter) {
    return DateTimeOperations.print(DateTimeOperations.convert(time, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), formatter, Locale.ENGLISH);
  }

  /**
   * Joins three parts with colons: the target entity's type, the target's id string, and the id of
   * the issue the event belongs to.
   */
  public static String getEventTargetPresentation(Event e) {
    Entity target = e.getTarget();
    String type = target.getType();

    StringBuilder sb = new StringBuilder();
    sb.append(type);
    sb.append(":");
    sb.append(target.toIdString());
    sb.append(":");
    sb.append(((IssueImpl) DnqUtils.getPersistentClassInstance(EventMethods.getIssue(e), "Issue")).getId(EventMethods.getIssue(e)));
    return sb.toString();
  }
}
