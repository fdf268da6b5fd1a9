/*
 * Keeps a sprint progress entity current by listening for changes that can alter its counts.
 * register attaches listeners on all issues, on the sprint's agile board and on each column bundle
 * of the board's state field, and unregister detaches the same ones. Issue and bundle changes call
 * recalculate, which resets the stored progress and notifies extra listeners. A change to the
 * board's state or version field deletes the progress entity instead. Issue callbacks recalculate
 * under the board creator as a temporary server principal.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SprintProgressDigest {

  protected static Log log = LogFactory.getLog(SprintProgressDigest.class);

  private final Entity progress;

  private IssueListener issueListener;
  private EntityAdapter<Entity> agileListener;
  private EntityAdapter<Entity> columnsBundleListener;
  /**
   * Board and bundle list are captured on register and reused by unregister, so listeners come off
   * the entities they were added to.
   */
  private Entity agile;
  private Collection<Entity> columnBundles;

  public SprintProgressDigest(Entity progress) {
    this.progress = progress;
  }

  public void register() {
    // columnsBundleListener doubles as the registered flag, so a second register call adds no
    // duplicate listeners.
    if (columnsBundleListener == null) {
      agile = AssociationSemantics.getToOne(AssociationSemantics.getToOne(progress, "sprint"), "agile");

      issueListener = new IssueListener();
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Issue", issueListener);

      agileListener = new EntityAdapter<Entity>() {
        @Override
        public void updatedAsync(Entity old, Entity current) {
          // A change to the board's statePrototype or versionPrototype link removes the progress
          // entity instead of resetting it; other board edits are ignored.
          if (EntityOperations.hasChanges((TransientEntity) current, "statePrototype")
              || EntityOperations.hasChanges((TransientEntity) current, "versionPrototype")) {
            EntityOperations.remove(progress);
          }
        }
      };
      EventsMultiplexer.getInstance().addListener(agile, agileListener);

      // The added and name-change callbacks of each bundle both call recalculate; other bundle
      // updates do not.
      columnsBundleListener = new EntityAdapter<Entity>() {
        @Override
        public void addedAsync(Entity added) {
          recalculate();
        }

        @Override
        public void updatedAsync(Entity old, Entity current) {
          if (EntityOperations.hasChanges((TransientEntity) current, "name")) {
            recalculate();
          }
        }
      };

      // Bundles come from AgileExt.getAllBundles for the board's statePrototype and are copied
      // into a list at this moment.
      columnBundles = Sequence.fromIterable(AgileExt.getAllBundles(agile, AssociationSemantics.getToOne(agile, "statePrototype"))).toListSequence();
      CollectionSequence.fromCollection(columnBundles).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          EventsMultiplexer.getInstance().addListener(it, columnsBundleListener);
        }
      });
    }
  }

  /**
   * reset is applied to the progress entity first, then each additional listener from the
   * sprintProgressLifeCycle bean is given the sprint.
   */
  public void recalculate() {
    ((SprintProgressImpl) DnqUtils.getPersistentClassInstance(progress, "SprintProgress")).reset(progress);
    ListSequence.fromList(((SprintProgressLifecycleListener) (ServiceLocator.getBean("sprintProgressLifeCycle"))).getAdditionalListeners()).visitAll(new IVisitor<SprintProgressHasChangedListener>() {
      public void visit(SprintProgressHasChangedListener l) {
        // Each listener call is guarded separately, so one throwing listener is logged and the
        // rest are still notified.
        try {
          l.onChange(AssociationSemantics.getToOne(progress, "sprint"));
        } catch (Throwable t) {
          if (log.isErrorEnabled()) {
            log.error("Problems sending refresh to additional sprint progress listeners", t);
          }
        }
      }
    });
  }

  public void unregister() {
    // Does nothing unless register ran; the bundle list captured there is walked here.
    if (columnsBundleListener != null) {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Issue", issueListener);
      EventsMultiplexer.removeListenerSafe(agile, agileListener);
      CollectionSequence.fromCollection(columnBundles).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          EventsMultiplexer.removeListenerSafe(it, columnsBundleListener);
        }
      });
    }
  }

  /**
   * Receives events for every Issue entity through the multiplexer proxy and acts only on issues
   * that belong to this sprint.
   */
  private class IssueListener extends EntityAdapter<Entity> {

    public IssueListener() {
    }

    @Override
    public void removedAsync(Entity removed) {
      // The board creator is the temporary server principal around the check and recalculate, and
      // it is unset in finally even if they throw.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(agile, "creator"));
        checkAndRecalculate(removed);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }

    @Override
    public void updatedAsync(Entity old, Entity current) {
      // Only a project change or a state value change counts, and only if the issue before or
      // after the edit belongs to the sprint, so moving an issue out also recalculates. These
      // checks run before the principal is set.
      if ((EntityOperations.hasChanges((TransientEntity) current, "project") || hasStateChanges(old, current)) && (affectsSprint(old) || affectsSprint(current))) {
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(agile, "creator"));
          recalculate();
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }
    }

    @Override
    public void addedAsync(Entity added) {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(agile, "creator"));
        checkAndRecalculate(added);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }

    public boolean hasStateChanges(Entity old, Entity current) {
      Entity statePrototype = AssociationSemantics.getToOne(SprintProgressDigest.this.agile, "statePrototype");
      // Compares the issue's value of the board's state field before and after the edit with
      // CustomFieldPrototypeImpl.equals.
      return !CustomFieldPrototypeImpl.equals(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "CustomFieldPrototype")).getValue(old, statePrototype), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "CustomFieldPrototype")).getValue(current, statePrototype));
    }

    public boolean affectsSprint(Entity issue) {
      final String sprintVersion = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(progress, "sprint"), "versionName", String.class, null);
      // For a sprint without versionName, membership is just the issue's project being one of the
      // board's projects.
      if (sprintVersion == null) {
        return QueryOperations.contains(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getProjects(agile), AssociationSemantics.getToOne(issue, "project"));
      }
      // With a versionName the project is not checked: the issue belongs if any of its values for
      // the board's version field has that presentation, e.g. versions presented as 1.0 and 2.0
      // match a sprint named 2.0.
      Iterable<Object> issueVersions = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "versionPrototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(SprintProgressDigest.this.agile, "versionPrototype"));
      Iterable<String> versionNames = Sequence.fromIterable(issueVersions).select(new ISelector<Object, String>() {
        public String select(Object it) {
          return ((FieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(it, "Field"), "Field")).getPresentation(DnqUtils.cast(it, "Field"));
        }
      });
      return Sequence.fromIterable(versionNames).contains(sprintVersion);
    }

    public void checkAndRecalculate(final Entity issue) {
      if (affectsSprint(issue)) {
        recalculate();
      }
    }
  }
}
