/*
 * Watches for newly added persistent events and passes each one to the event merging processor.
 * This happens only when mail or Jabber notifications are enabled, the current thread is not
 * excluded, and the event's marker differs from the filter marker.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.EventMarker;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class EventWatchUtil {

  private static final Object IGNORE_FLAG = new Object();
  private final ThreadLocal<Object> ignoreThreads = new ThreadLocal<Object>();
  private byte filterMarker;

  public void addListeners() {
    EventsMultiplexer.getInstance().addListener("PersistentEvent", new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        if (isNotificationsEnabled()) {
          process(added);
        }
      }
    });
  }

  public void setFilter(EventMarker marker) {
    filterMarker = marker.getId();
  }

  /**
   * Events with no marker always pass, and an event carrying the marker set by setFilter is
   * skipped.
   */
  private void process(Entity event) {
    if (PrimitiveAssociationSemantics.get(event, "marker", Byte.class, null) == null ||
        (Byte) PrimitiveAssociationSemantics.get(event, "marker", Byte.class, null) != filterMarker) {

      EventMergingJobProcessor processor = (EventMergingJobProcessor) ServiceLocator.getBean("eventMergingJobProcessor");
      processor.add(event);
    }
  }

  /**
   * Notifications are off for threads excluded here or by the rule engine; otherwise they are on
   * when SMTP or Jabber is enabled in the notifications config.
   */
  private boolean isNotificationsEnabled() {
    Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    return !((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread() && !isIgnoreThread() &&
        ((Boolean) PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null) ||
            (Boolean) PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null));
  }

  private boolean isIgnoreThread() {
    return ignoreThreads.get() == IGNORE_FLAG;
  }

  /**
   * The flag stays on the calling thread until removeIgnoreThread, so the two calls should be
   * paired, for example in try and finally.
   */
  public void addIgnoreThread() {
    ignoreThreads.set(IGNORE_FLAG);
  }

  public void removeIgnoreThread() {
    ignoreThreads.remove();
  }
}
