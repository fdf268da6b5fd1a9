/*
 * Supplies the localized subject and header for notifications about a failed command from a VCS
 * comment, fetching the localizer bean on each call.
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.sending.NotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl;

public class NotificationsMisc {
  /**
   * Private constructor: the class only offers static helpers.
   */
  private NotificationsMisc() {

  }


  public static String getNotificationSubject() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationsMisc._YouTrack_command_from_VCS_comment_failed");
  }

  public static NotificationHeader getNotificationHeader() {
    // The header pairs the fixed key TC_IS with a localized label.
    return new NotificationHeaderImpl("TC_IS", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationsMisc.VCS_Command"));
  }
}
