/*
 * Migration that chooses which notification scheme the notificationManagement bean entity uses. It
 * gathers the template ids of every notification in the granularSchemeGroup bean, for all
 * component types, and checks each CustomNotificationTemplate entity against them. Any match turns
 * useDeprecatedNotificationScheme on and logs the matched ids; no match turns it off. In both
 * cases the refactoring is then recorded as applied.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.main.NotificationGroup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDetectCustomizedDeprecatedNotificationTemplates extends Refactoring {

  @Override
  public void apply(Entity refactoring) {
    final NotificationGroup notificationGroup = (NotificationGroup) ServiceLocator.getBean("granularSchemeGroup");
    // A set, so an id shared by several notifications or component types is held only once.
    final Set<String> deprecatedNotifications = SetSequence.fromSet(new HashSet<String>());
    for (final Notification notification : Sequence.fromIterable(notificationGroup.getNotifications())) {
      for (final NotificationComponentType type : NotificationComponentType.values()) {
        SetSequence.fromSet(deprecatedNotifications).addElement(notification.getTemplateId(type));
      }
    }
    // A list rather than a set, so two custom templates with the same id are both kept and both
    // logged.
    final List<String> customizedNotificationIDs = ListSequence.fromList(new LinkedList());
    for (final Entity customTemplates : Sequence.fromIterable(QueryOperations.queryGetAll("CustomNotificationTemplate"))) {
      if (SetSequence.fromSet(deprecatedNotifications).contains(PrimitiveAssociationSemantics.get(customTemplates, "freemarkerId", String.class, null))) {
        ListSequence.fromList(customizedNotificationIDs).addElement(PrimitiveAssociationSemantics.get(customTemplates, "freemarkerId", String.class, null));
      }
    }
    // One matching template is enough to select the deprecated scheme. For example, matches for
    // ids a and b log a warning header and then one line per id.
    if (ListSequence.fromList(customizedNotificationIDs).isNotEmpty()) {
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationManagement"), "useDeprecatedNotificationScheme", true, Boolean.class);
      if (log.isWarnEnabled()) {
        log.warn("Notification switched to the deprecated scheme, because database contains following customized templates:");
      }
      for (final String id : ListSequence.fromList(customizedNotificationIDs)) {
        if (log.isWarnEnabled()) {
          log.warn("Notification template: " + id);
        }
      }
    } else {
      // The flag is written as false rather than left unchanged, so each run leaves a definite
      // value.
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationManagement"), "useDeprecatedNotificationScheme", false, Boolean.class);
      if (log.isInfoEnabled()) {
        log.info("Notification switched to the new scheme, because database contains no customized templates");
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(refactoring, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), refactoring);
  }

  /**
   * Shared logger; each message is built only after its level check passes.
   */
  protected static Log log = LogFactory.getLog(RefactoringDetectCustomizedDeprecatedNotificationTemplates.class);

}
