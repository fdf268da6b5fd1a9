/*
 * Writes audit entries to SecurityLog when custom fields change, and keeps each prototype's type
 * registration in step with the prototypes that exist. start first registers every existing
 * CustomFieldPrototype, then subscribes two listeners with EventsMultiplexer. One watches
 * ProjectCustomField entities and logs a field being attached to a project, its null value text
 * changing, or its removal. The other watches CustomFieldPrototype entities, logs creation,
 * renaming, privacy changes and removal, and registers or unregisters the prototype. stop
 * unsubscribes both.
 */
package jetbrains.charisma.customfields.audit;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldsAuditLifecycleListener implements AppLifecycleListener {
  private EntityAdapter<Entity> projectCFListener = new EntityAdapter<Entity>() {
    @Override
    public void addedSync(Entity added) {
      // A missing project name is logged as "<undefined>", while a missing null value text is
      // logged as null.
      SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(added, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.<Entity>getToOne(added, "prototype")) + " added to project " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(added, "project"), "name", String.class, "<undefined>") + " with null value text: " + (String) PrimitiveAssociationSemantics.get(added, "nullValueText", String.class, null));
      super.addedSync(added);
    }
    @Override
    public void updatedSync(Entity old, Entity current) {
      // Whether nullValueText changed is checked on the old entity; old supplies the prototype,
      // the project and the previous text, and current supplies the new text.
      if (EntityOperations.<Entity>hasChanges((TransientEntity) old, "nullValueText")) {
        SecurityLog.info("changed null value text for field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(old, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.<Entity>getToOne(old, "prototype")) + " in project " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(old, "project"), "name", String.class, "<undefined>") + ". From: " + (String) PrimitiveAssociationSemantics.get(old, "nullValueText", String.class, null) + " to: " + (String) PrimitiveAssociationSemantics.get(current, "nullValueText", String.class, null));
      }
      super.updatedSync(old, current);
    }
    @Override
    public void removedSyncBeforeFlush(Entity removed) {
      // When the field's prototype is absent or itself removed, the message names neither field
      // nor project.
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(removed, "prototype"), null) || EntityOperations.isRemoved(AssociationSemantics.<Entity>getToOne(removed, "prototype"))) {
        SecurityLog.info("prototype is deleting... Cleaning all project instances...");
      } else {
        SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(removed, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.<Entity>getToOne(removed, "prototype")) + " removed from project " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(removed, "project"), "name", String.class, "<undefined>"));
      }
      super.removedSyncBeforeFlush(removed);
    }
  };
  private EntityAdapter<Entity> prototypeListener = new EntityAdapter<Entity>() {
    @Override
    public void addedSync(Entity added) {
      // The prototype is registered before anything is logged.
      registerPrototype(added);
      // The entry reads "private field" when the prototype is private and "field" otherwise.
      SecurityLog.info((!(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(added, "CustomFieldPrototype")).isPrivate(added)) ? "field " : "private field ") + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(added, "CustomFieldPrototype")).getNameWithId(added) + " created");
      super.addedSync(added);
    }
    @Override
    public void updatedSync(Entity old, Entity current) {
      if (EntityOperations.<Entity>hasChanges((TransientEntity) old, "name")) {
        // Both the old and the new name are logged together with the id.
        SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(old, "CustomFieldPrototype")).getNameWithId(old) + " renamed to " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "CustomFieldPrototype")).getNameWithId(current));
      }
      if (EntityOperations.<Entity>hasChanges((TransientEntity) old, "readPermission")) {
        // Public or private is decided from the current state after the readPermission change.
        SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(old, "CustomFieldPrototype")).getNameWithId(old) + " set to be " + (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "CustomFieldPrototype")).isPrivate(current) ? "private" : "public"));
      }
      super.updatedAsync(old, current);
    }
    @Override
    public void removedSyncBeforeFlush(Entity removed) {
      // The removal is logged and the superclass handler runs while the prototype is still
      // registered; it is unregistered only afterwards.
      SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(removed, "CustomFieldPrototype")).getNameWithId(removed) + " removed");
      super.removedSyncBeforeFlush(removed);
      unRegisterPrototype(removed);
    }
  };

  public void stop() {
    EventsMultiplexer.getInstance().removeListener("ProjectCustomField", projectCFListener);
    EventsMultiplexer.getInstance().removeListener("CustomFieldPrototype", prototypeListener);
  }

  public void start() {
    // Existing prototypes are registered before the listeners are added, so prototypes added later
    // are handled by prototypeListener.
    registerModelMetaData();
    EventsMultiplexer.getInstance().addListener("ProjectCustomField", projectCFListener);
    EventsMultiplexer.getInstance().addListener("CustomFieldPrototype", prototypeListener);
  }

  public void registerModelMetaData() {
    // Visits every CustomFieldPrototype in the store.
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        registerPrototype(it);
      }
    });
  }
  /**
   * Registration is delegated to the prototype's own type, and unRegisterPrototype makes the
   * matching unregister call.
   */
  public void registerPrototype(Entity p) {
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(p, "CustomFieldPrototype")).getType(p).registerAssociation(p);
  }
  public void unRegisterPrototype(Entity p) {
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(p, "CustomFieldPrototype")).getType(p).unregisterAssocation(p);
  }
}
