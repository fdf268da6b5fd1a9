/*
 * After service locator init, installs a listener on newly added NetworkedHelpDeskEntity records
 * that gives each one a uuid when it was created without one.
 */
package jetbrains.youtrack.integration.zendesk.listener;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.NetworkedHelpDeskEntityImpl;

public class NewNHDListenerServiceLocatorListener extends ServiceLocatorAdapter {

  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("NetworkedHelpDeskEntity", new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity added) {
        super.addedSync(added);

        String uuid = (String) PrimitiveAssociationSemantics.get(added, "uuid", String.class, null);
        // Entities created with an explicit uuid keep it. Only a null uuid leads to generating
        // one, which generateUuidAndSet derives from the entity's persistent id.
        if (uuid == null) {
          ((NetworkedHelpDeskEntityImpl) DnqUtils.getPersistentClassInstance(added, "NetworkedHelpDeskEntity")).generateUuidAndSet(added);
          // generateUuidAndSet flushes before it writes the uuid, so this second flush is what
          // saves the uuid itself.
          DnqUtils.getCurrentTransientSession().flush();
        }
      }
    });
  }
}
