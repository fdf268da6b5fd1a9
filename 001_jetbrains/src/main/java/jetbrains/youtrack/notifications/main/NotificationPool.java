/*
 * Holds the full list of notifications and groups, injected through setters, and answers queries
 * over them. Which issue-change group is locked depends on the "useDeprecatedNotificationScheme"
 * flag of the "notificationManagement" entity. Each query re-reads that flag, so
 * switchIssueNotificationScheme changes their results at once. The filtered views exclude the
 * locked group or its members.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class NotificationPool {
  private List<Notification> notifications;
  private List<NotificationGroup> groups;

  public NotificationPool() {
  }

  /**
   * The list is stored as given, not copied; the query methods read it on every call.
   */
  public void setNotifications(List<Notification> notifications) {
    this.notifications = notifications;
  }

  public void setGroups(List<NotificationGroup> groups) {
    this.groups = groups;
  }

  public Iterable<Notification> getAllNotifications() {
    return notifications;
  }

  /**
   * Keeps pool order and returns notifications in the "customizablePerProjectGroup" bean that are
   * not in the currently locked group. For example, if a notification sits in both groups, it is
   * left out.
   */
  public Iterable<Notification> getPerProjectCustomizableNotifications() {
    final NotificationGroup pGroup = (NotificationGroup) ServiceLocator.getBean("customizablePerProjectGroup");
    final NotificationGroup lockedGroup = getLockedIssueChangeNotificationGroup();
    return ListSequence.fromList(notifications).where(new IWhereFilter<Notification>() {
      public boolean accept(Notification it) {
        return pGroup.contains(it);
      }
    }).where(new IWhereFilter<Notification>() {
      public boolean accept(Notification it) {
        return !(lockedGroup.contains(it));
      }
    });
  }

  /**
   * Groups are compared to the locked group by reference. The remaining customizable groups are
   * sorted by ascending ordinal.
   */
  public Iterable<NotificationGroup> getCustomizableGroups() {
    final NotificationGroup lockedGroup = getLockedIssueChangeNotificationGroup();
    return ListSequence.fromList(groups).where(new IWhereFilter<NotificationGroup>() {
      public boolean accept(NotificationGroup it) {
        return it.getCustomizable() && it != lockedGroup;
      }
    }).sort(new ISelector<NotificationGroup, Comparable<?>>() {
      public Comparable<?> select(NotificationGroup it) {
        return it.getOrdinal();
      }
    }, true);
  }

  /**
   * Returns the first notification in list order whose id equals the argument, so with duplicate
   * ids the earlier entry wins.
   */
  public Notification findNotification(final String id) {
    return ListSequence.fromList(notifications).findFirst(new IWhereFilter<Notification>() {
      public boolean accept(Notification it) {
        return it.getId().equals(id);
      }
    });
  }

  /**
   * Returns the stored "useDeprecatedNotificationScheme" value as is.
   */
  public boolean usesGranularScheme() {
    return (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationManagement"), "useDeprecatedNotificationScheme", Boolean.class, null);
  }

  /**
   * Reads the flag and writes back its negation, so two calls restore the original value.
   */
  public void switchIssueNotificationScheme() {
    PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationManagement"), "useDeprecatedNotificationScheme", !((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationManagement"), "useDeprecatedNotificationScheme", Boolean.class, null)), Boolean.class);
  }

  /**
   * Picks the "digestSchemeGroup" bean when the flag is true and the "granularSchemeGroup" bean
   * otherwise.
   */
  public NotificationGroup getLockedIssueChangeNotificationGroup() {
    return (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationManagement"), "useDeprecatedNotificationScheme", Boolean.class, null) ? (NotificationGroup) ServiceLocator.getBean("digestSchemeGroup") : (NotificationGroup) ServiceLocator.getBean("granularSchemeGroup");
  }

  /**
   * Evaluates the same flag and picks between the same two beans as
   * getLockedIssueChangeNotificationGroup.
   */
  public NotificationGroup getIssueChangeNotificationGroup() {
    return (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationManagement"), "useDeprecatedNotificationScheme", Boolean.class, null) ? (NotificationGroup) ServiceLocator.getBean("digestSchemeGroup") : (NotificationGroup) ServiceLocator.getBean("granularSchemeGroup");
  }
}
