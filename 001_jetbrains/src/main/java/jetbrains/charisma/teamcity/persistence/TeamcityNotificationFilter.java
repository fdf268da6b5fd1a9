/*
 * Suppresses a notification for a recipient only when two things are true: the recipient's profile
 * has fix-in-build notifications turned off, and the event's marker equals the id of the
 * teamcityChangeEventMarker bean.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMarker;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.analyzer.NotificationFilter;

public class TeamcityNotificationFilter implements NotificationFilter {

  @Override
  public boolean reject(Event event, Entity recipient) {
    // If the profile has these notifications enabled, every event passes. Events with any other
    // marker always pass.
    return !(TCIntegrationMethods.isFixInBuildNotificationsEnabled(AssociationSemantics.getToOne(recipient, "profile")))
        && (((Byte) PrimitiveAssociationSemantics.get(event.getPersistentEvent(), "marker", Byte.class, null)).byteValue() == ((EventMarker) ServiceLocator.getBean("teamcityChangeEventMarker")).getId());
  }
}
