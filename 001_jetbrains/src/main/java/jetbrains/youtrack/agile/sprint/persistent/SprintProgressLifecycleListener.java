/*
 * Keeps one SprintProgressDigest registered for each SprintProgress entity while the application
 * runs. start subscribes to add and remove events for that entity type, then registers every
 * existing progress entity. stop unsubscribes first, then unregisters them all. Entities added or
 * removed at runtime are registered or unregistered asynchronously through the event adapter. The
 * concurrent map is shared by the startup loop and the async callbacks.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SprintProgressLifecycleListener implements AppLifecycleListener {
  protected static Log log = LogFactory.getLog(SprintProgressLifecycleListener.class);

  /**
   * Digest per progress entity; a ConcurrentHashMap because async entity events and the start/stop
   * loops can touch it at the same time.
   */
  private ConcurrentHashMap<Entity, SprintProgressDigest> listeners = new ConcurrentHashMap<Entity, SprintProgressDigest>();

  /**
   * Reacts to SprintProgress entities created or deleted after start, keeping the map in step with
   * the store.
   */
  private EntityAdapter<Entity> progressListener = new EntityAdapter<Entity>() {
    @Override
    public void addedAsync(Entity added) {
      SprintProgressLifecycleListener.this.register(added);
    }

    @Override
    public void removedAsync(Entity removed) {
      SprintProgressLifecycleListener.this.unregister(removed);
    }
  };

  @Override
  public void stop() {
    // Unsubscribing before the loop stops async add events from registering digests again while
    // they are being removed.
    stopListenProgress();
    for (Entity progress : Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("SprintProgress"))) {
      unregister(progress);
    }
  }

  @Override
  public void start() {
    // Subscribing before the scan means an entity created during the scan can reach register
    // twice; putIfAbsent in register absorbs that.
    startListenProgress();
    for (Entity progress : Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("SprintProgress"))) {
      register(progress);
    }
  }

  public void register(Entity progress) {
    SprintProgressDigest digest = new SprintProgressDigest(progress);
    // putIfAbsent keeps exactly one digest per entity. If one already exists, the new digest is
    // dropped, an error naming the board and sprint is logged, and the existing digest is
    // registered again.
    SprintProgressDigest oldDigest = listeners.putIfAbsent(progress, digest);
    if (oldDigest != null) {
      final Entity sprint = AssociationSemantics.getToOne(progress, "sprint");
      if (log.isErrorEnabled()) {
        log.error("Found old digest for agile in project: " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "agile"), "name", String.class, null) + " for sprint: " + ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint) + " [ " + progress + " ]");
      }
      digest = oldDigest;
    }
    digest.register();
  }

  public void unregister(Entity progress) {
    // Removing before unregistering means a second unregister call for the same entity finds
    // nothing and does nothing.
    final SprintProgressDigest removedDigest = listeners.remove(progress);
    if (removedDigest != null) {
      removedDigest.unregister();
    }
  }

  private void startListenProgress() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("SprintProgress", progressListener);
  }

  private void stopListenProgress() {
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("SprintProgress", progressListener);
  }

  /**
   * Injected through the accessors below; this class only stores the list.
   */
  private List<SprintProgressHasChangedListener> myAdditionalListeners;

  public List<SprintProgressHasChangedListener> getAdditionalListeners() {
    return myAdditionalListeners;
  }

  public void setAdditionalListeners(List<SprintProgressHasChangedListener> value) {
    myAdditionalListeners = value;
  }
}
