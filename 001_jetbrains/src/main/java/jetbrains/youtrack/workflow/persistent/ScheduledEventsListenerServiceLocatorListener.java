/*
 * After service locator initialisation, registers a listener on ScheduledEvent entities. Adding or
 * updating any event makes the scheduledEventsQueue bean recompute when its job runs next. The
 * update hook matters because ScheduledEventsQueue.add reuses an existing event by changing its
 * time.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class ScheduledEventsListenerServiceLocatorListener extends ServiceLocatorAdapter {

    @Override
    public void onAfterInit() {
        EventsMultiplexer.getInstance().addListener("ScheduledEvent", new EntityAdapter<Entity>() {
            public void addedSync(Entity added) {
                ((ScheduledEventsQueueImpl) ServiceLocator.getBean("scheduledEventsQueue")).reschedule();
            }

            public void updatedSync(Entity old, Entity current) {
                ((ScheduledEventsQueueImpl) ServiceLocator.getBean("scheduledEventsQueue")).reschedule();
            }
        });
    }

}
