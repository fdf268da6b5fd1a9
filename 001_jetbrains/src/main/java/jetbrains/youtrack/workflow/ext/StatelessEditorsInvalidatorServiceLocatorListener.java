package jetbrains.youtrack.workflow.ext;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManager;

/**
 * Once the service locator has finished initializing, registers a listener on WorkflowRule
 * entities. Any synchronous add, remove or update of a rule invalidates the stateless fields
 * manager, so field editors that depend on attached state machines get recomputed.
 */
public class StatelessEditorsInvalidatorServiceLocatorListener extends ServiceLocatorAdapter {
    @Override
    public void onAfterInit() {
        EventsMultiplexer.getInstance().addListener("WorkflowRule", new EntityAdapter<Entity>() {
            // The manager bean is looked up from the service locator on every call rather than
            // being held in a field.
            public void invalidate() {
                ((StatelessFieldsManager) ServiceLocator.getBean("statelessFieldManager")).invalidate();
            }
            @Override
            public void removedSync(Entity removed) {
                invalidate();
            }
            @Override
            public void addedSync(Entity added) {
                invalidate();
            }
            @Override
            public void updatedSync(Entity old, Entity current) {
                invalidate();
            }
        });
    }
}
