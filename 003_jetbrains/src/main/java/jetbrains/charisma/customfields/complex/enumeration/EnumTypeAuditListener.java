/*
 * Writes audit lines to SecurityLog when a bundle is attached to a project field, and when bundles
 * are created, changed or removed. Two entity listeners are held as fields. start registers them
 * with the EventsMultiplexer by entity type name and stop removes them, so they fire only between
 * those calls. The project-field listener logs the bundle given to a field and later bundle swaps.
 * The bundle listener logs creation, value-list changes, renames and removal, and it renders value
 * lists through collectBundleValues after sorting children by their stored element order.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumTypeAuditListener implements AppLifecycleListener {

  /**
   * Listens to "EnumProjectCustomField" entities; "<undefined>" is passed as the default for the
   * project name, while the bundle name has a null default.
   */
  private EntityAdapter<Entity> enumProjectCFListener = new EntityAdapter<Entity>() {

    @Override
    public void addedSync(final Entity added) {
      SecurityLog.info("bundle " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "bundle"), "name", String.class, null) + " set to field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(added, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(added, "prototype")) + " in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(added, "project"), "name", String.class, "<undefined>"));
      super.addedSync(added);
    }

    @Override
    public void updatedSync(final Entity old, final Entity current) {

      // Only a change of the "bundle" link is logged; the old bundle name is read from old and the
      // new one from current, so the line shows both sides of the swap.
      if (EntityOperations.hasChanges((TransientEntity) old, "bundle")) {
        SecurityLog.info("changed bundle for field " + ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(old, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.getToOne(old, "prototype")) + " in project " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "project"), "name", String.class, "<undefined>") + ". " + "From: " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "bundle"), "name", String.class, null) + " to: " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(current, "bundle"), "name", String.class, null));
      }
      super.updatedSync(old, current);
    }
  };
  private EntityAdapter<Entity> enumBundleListener = new EntityAdapter<Entity>() {

    @Override
    public void addedSync(final Entity added) {
      // Children are sorted by "_int_element_order_EnumFieldsBundle_children" before being joined,
      // so the logged list follows the bundle's stored order rather than link order.
      SecurityLog.info("bundle with name: " + PrimitiveAssociationSemantics.get(added, "name", String.class, null) + " created with fields " + collectBundleValues(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(added, "children")), SortOperations.<Entity, Integer>toComparator(new ISelector<Entity, Integer>() {

        public Integer select(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
        }
      }), true)));
      super.addedSync(added);
    }

    @Override
    public void updatedSync(final Entity old, final Entity current) {

      // A "children" change logs one line holding the list read from old and the list read from
      // current, each sorted the same way. Renames are checked separately below, so one update can
      // log two lines.
      if (EntityOperations.hasChanges((TransientEntity) old, "children")) {
        SecurityLog.info("bundle " + PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " values changed. " + "From: " + collectBundleValues(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(old, "children")), SortOperations.<Entity, Integer>toComparator(new ISelector<Entity, Integer>() {

          public Integer select(Entity it) {
            return PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
          }
        }), true)) + " to: " + collectBundleValues(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(current, "children")), SortOperations.<Entity, Integer>toComparator(new ISelector<Entity, Integer>() {

          public Integer select(Entity it) {
            return PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
          }
        }), true)));
      }
      if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
        SecurityLog.info("bundle name " + PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " changed to " + PrimitiveAssociationSemantics.get(current, "name", String.class, null));
      }
      super.updatedSync(old, current);
    }

    @Override
    public void removedSyncBeforeFlush(final Entity removed) {
      // Runs in the before-flush removal hook and logs only the bundle name, not its values.
      SecurityLog.info("bundle with name: " + PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + " removed");
      super.removedSyncBeforeFlush(removed);
    }
  };

  /**
   * Registers both listeners by type name; stop must pass the same listener fields for them to be
   * detached.
   */
  public void start() {
    EventsMultiplexer.getInstance().<Entity>addListener("EnumProjectCustomField", enumProjectCFListener);
    EventsMultiplexer.getInstance().<Entity>addListener("EnumFieldsBundle", enumBundleListener);
  }

  public void stop() {
    EventsMultiplexer.getInstance().removeListener("EnumProjectCustomField", enumProjectCFListener);
    EventsMultiplexer.getInstance().removeListener("EnumFieldsBundle", enumBundleListener);
  }

  /**
   * Joins each entity's "value" property with commas and no spaces inside brackets. Values Low and
   * High give "[Low,High]", and an empty iterable gives "[]". A null value is appended by
   * StringBuilder as the text "null".
   */
  private static String collectBundleValues(Iterable<Entity> values) {
    StringBuilder builder = new StringBuilder("[");
    boolean first = true;
    for (Entity v : Sequence.fromIterable(values)) {
      if (!first) {
        builder.append(",");
      }
      builder.append(PrimitiveAssociationSemantics.get(v, "value", String.class, null));
      first = false;
    }
    return builder.append("]").toString();
  }
}
