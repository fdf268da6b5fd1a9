/*
 * Forwards every add, update and removal of StorageEntry entities to Hub. The sync adapter is
 * chosen per entry by the type of storage the entry belongs to. The listener is registered in
 * start and removed in stop, both through the events multiplexer bean.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RingCertificateSync extends AppLifecycleListenerAdapter {

  private EntityAdapter<Entity> adapter = new RingReplicatingEntityAdapter<Entity>() {
    @Override
    protected void added(Entity added) {
      getRingSyncAdapter(added).add(added);
    }

    @Override
    protected void updated(Entity old, Entity current) {
      getRingSyncAdapter(current).update(current);
    }

    @Override
    protected void removed(Entity removed) {
      getRingSyncAdapter(removed).remove(removed);
    }

    private AbstractEntityRingSyncAdapter<Entity> getRingSyncAdapter(Entity storageEntry) {
      // An entry whose storage link points to a TrustStorage goes to
      // TrustedCertificateRingSyncAdapter. Any other storage goes to KeyStoreRingSyncAdapter.
      boolean isTrusted = DnqUtils._instanceOf(AssociationSemantics.getToOne(storageEntry, "storage"), "TrustStorage");
      return isTrusted ? TrustedCertificateRingSyncAdapter.get() : KeyStoreRingSyncAdapter.get();
    }

    @Override
    protected boolean areChangesInterestingForHub(Entity old, Entity current) {
      // Every update counts as relevant, so no property filter applies to certificate entries.
      return true;
    }
  };


  @Override
  public void start() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("StorageEntry", adapter);
  }

  @Override
  public void stop() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("StorageEntry", adapter);
  }
}
