/*
 * Hooks two entity listeners into the events multiplexer once the service locator has initialised,
 * and writes audit lines to SecurityLog. Events on ProjectCustomField, which links a prototype to
 * a project, log additions, changes of nullValueText and removals. Events on CustomFieldPrototype
 * log creation, renames, changes of privacy and removal. They also keep the type registry of
 * CustomFieldsAuditLifecycleListener in step, registering a prototype before its creation is
 * logged and unregistering it only after the removal has been logged and passed on to the
 * superclass.
 */
package jetbrains.charisma.customfields.audit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldsAuditServiceLocatorListener extends ServiceLocatorAdapter {
  public CustomFieldsAuditServiceLocatorListener() {
  }

  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("ProjectCustomField", new EntityAdapter() {
      @Override
      public void addedSync(final Entity added) {
        // The field is named through its prototype's getNameWithId, and a project without a name
        // shows as "<noname>". A null nullValueText is concatenated as the text "null".
        SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(added, "prototype")) + " added to project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "project"), "name", String.class, "<noname>") + " with null value text: " + PrimitiveAssociationSemantics.get(added, "nullValueText", String.class, null));
        super.addedSync(added);
      }

      @Override
      public void updatedSync(final Entity old, final Entity current) {
        // The check is made on the old entity, so nothing is logged unless nullValueText changed
        // in this update. The before and after values come from old and current.
        if (EntityOperations.hasChanges((TransientEntity) old, "nullValueText")) {
          SecurityLog.info("changed null value text for field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(old, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(old, "prototype")) + " in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "project"), "name", String.class, "<noname>") + ". From: " + PrimitiveAssociationSemantics.get(old, "nullValueText", String.class, null) + " to: " + PrimitiveAssociationSemantics.get(current, "nullValueText", String.class, null));
        }
        super.updatedSync(old, current);
      }

      @Override
      public void removedSyncBeforeFlush(final Entity removed) {
        // When the prototype link is null or already removed, no field name can be resolved from
        // it. In that case a generic message is logged instead.
        if (EntityOperations.equals(AssociationSemantics.getToOne(removed, "prototype"), null) || EntityOperations.isRemoved(AssociationSemantics.getToOne(removed, "prototype"))) {
          SecurityLog.info("prototype is deleting... Cleaning all project instances...");
        } else {
          // The project name is read through getOldValue rather than get, so the message uses the
          // value the project had before the current changes.
          SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(removed, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(removed, "prototype")) + " removed from project " + PrimitiveAssociationSemantics.getOldValue((TransientEntity) AssociationSemantics.getToOne(removed, "project"), "name", String.class, "<noname>"));
        }
        super.removedSyncBeforeFlush(removed);
      }
    });
    EventsMultiplexer.getInstance().addListener("CustomFieldPrototype", new EntityAdapter() {
      @Override
      public void addedSync(final Entity added) {
        // Registering first makes the new prototype's type association available before anything
        // else handles the event.
        CustomFieldsAuditLifecycleListener.registerPrototype(added);
        // The word "private field " replaces "field " when isPrivate holds for the new prototype.
        SecurityLog.info((!(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(added, "CustomFieldPrototype")).isPrivate(added)) ? "field " : "private field ") + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(added, "CustomFieldPrototype")).getNameWithId(added) + " created");
        super.addedSync(added);
      }

      @Override
      public void updatedSync(final Entity old, final Entity current) {
        // The old entity supplies the previous name and the current one supplies the new name, so
        // the line reads "field A renamed to B".
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
          SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(old, "CustomFieldPrototype")).getNameWithId(old) + " renamed to " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "CustomFieldPrototype")).getNameWithId(current));
        }
        if (EntityOperations.hasChanges((TransientEntity) old, "readPermission")) {
          // The new visibility is read from the current entity, giving "private" or "public".
          SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(old, "CustomFieldPrototype")).getNameWithId(old) + " set to be " + (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "CustomFieldPrototype")).isPrivate(current) ? "private" : "public"));
        }
        super.updatedAsync(old, current);
      }

      @Override
      public void removedSyncBeforeFlush(final Entity removed) {
        SecurityLog.info("field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(removed, "CustomFieldPrototype")).getNameWithId(removed) + " removed");
        super.removedSyncBeforeFlush(removed);
        // Unregistering comes after logging and the superclass call, so getNameWithId still runs
        // while the prototype is registered.
        CustomFieldsAuditLifecycleListener.unRegisterPrototype(removed);
      }
    });
  }
}
