/*
 * Enumerates the fixed kinds of notification header, each pairing a localization resource key with
 * a short alias code. getAlias returns the code unchanged. getValue looks up the "localizer" bean
 * and resolves the key into display text on every call, so the service locator must be ready
 * before any header text is requested.
 */
package jetbrains.youtrack.notifications.sending;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum CharismaNotificationHeader implements NotificationHeader {

  CREATED_ISSUE("CharismaNotificationHeader.New", "CR_IS"),
  ASSIGNED_ISSUE("CharismaNotificationHeader.Assigned", "AS_IS"),
  UPDATED_ISSUE("CharismaNotificationHeader.Updated", "UP_IS"),
  RESOLVED_ISSUE("CharismaNotificationHeader.Resolved", "RS_IS"),
  COMMENTED_ISSUE("CharismaNotificationHeader.Commented", "CM_IS"),
  ISSUE_VOTE("CharismaNotificationHeader.Vote", "VT_IS"),
  ISSUE_TAGGED("CharismaNotificationHeader.Tagged", "TA_IS"),
  ISSUE_UNTAGGED("CharismaNotificationHeader.Untagged", "UT_IS"),
  ISSUE_NOTICE("CharismaNotificationHeader.Notice", "NT_IS"),
  IMPORT_STATUS("CharismaNotificationHeader.Import", "IM_ST"),
  BACKUP_STATUS("CharismaNotificationHeader.Backup", "BK_ST"),
  SIMPLE("CharismaNotificationHeader.Simple", "SM");

  /**
   * Key handed to the localizer in getValue; only the resolved text, not this key, reaches
   * callers.
   */
  String valueId; // resource id
  /**
   * Fixed short code such as "CR_IS", returned as is by getAlias.
   */
  String alias;

  private CharismaNotificationHeader(String valueId, String alias) {
    this.valueId = valueId;
    this.alias = alias;
  }

  @Override
  public String getAlias() {
    return alias;
  }

  @Override
  public String getValue() {
    // The bean is fetched on each call rather than cached, and an empty argument array means the
    // message is used without parameters.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(valueId, new Object[0]);
  }
}
