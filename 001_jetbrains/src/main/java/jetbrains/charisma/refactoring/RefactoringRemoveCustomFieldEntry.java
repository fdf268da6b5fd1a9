/*
 * Moves issue custom field data from the old entry and value entities onto values set through each
 * field's prototype, then deletes the old entities. It first gives every prototype without an ID
 * one through updateId, and flushes. Then it takes CustomFieldEntry entities in batches. For each
 * entry, the values are reduced to a single value chosen by the prototype's field type and written
 * to the issue, and the entry is removed. Last, it deletes any leftover values and entries, sets a
 * null nullValueText on project fields to "Undefined", and records the refactoring as applied
 * under its name.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveCustomFieldEntry extends Refactoring {

  /**
   * Returned by getName and also passed directly to saveAsAppliedRefactoring at the end of apply.
   */
  private static final String NAME = "Remove Custom Feilds Entries, fill IDs, set default values";
  /**
   * Batch size: each pass takes at most this many entries and flushes once afterwards.
   */
  private static final int PACKET = 100;

  protected static Log log = LogFactory.getLog(RefactoringRemoveCustomFieldEntry.class);

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void apply(Entity metaData) {
    //fill id for all fields that have none
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("CustomFieldPrototype"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity proto) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "AbstractCustomFieldPrototype")).getId(proto) == null;
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).updateId(it);
      }
    });

    // Flushes the new prototype IDs before the conversion loop reads those prototypes.
    DnqUtils.getCurrentTransientSession().flush();

    // convert stays false only when a pass finds no entries, which ends the loop; i counts passes
    // for the progress log.
    boolean convert;
    int i = 0;
    do {
      i++;
      convert = false;
      // Always takes from the start of the query, with no offset. Every entry in a batch is
      // removed, so the next pass gets the following entries.
      for (final Entity entry : Sequence.fromIterable(QueryOperations.take(QueryOperations.queryGetAll("CustomFieldEntry"), PACKET))) {
        convert = true;
        //set value
        if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("FieldValue", AssociationSemantics.getToMany(entry, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine"))))) {
          Sequence.fromIterable(((Iterable<Entity>) new StaticTypedIterableDecorator("FieldValue", AssociationSemantics.getToMany(entry, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine")))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
              if (!(EntityOperations.equals(it, null))) {
                final Entity prototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entry, "field"), "prototype");
                Object value;

                // Date fields take the value's "date" long property.
                if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof DateFieldType) {
                  value = PrimitiveAssociationSemantics.get(it, "date", Long.class, null);
                } else if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof BundleCustomFieldType) {
                  // A single enum field uses the "field" target of the first value only. Other
                  // bundle fields collect the distinct "field" targets of all the entry's values.
                  if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof SingleEnumFieldType) {
                    value = AssociationSemantics.getToOne(QueryOperations.getFirst(new StaticTypedIterableDecorator("FieldValue", AssociationSemantics.getToMany(entry, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine"))), "field");
                  } else {
                    value = QueryOperations.selectDistinct(new StaticTypedIterableDecorator("FieldValue", AssociationSemantics.getToMany(entry, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine")), "field");
                  }
                } else if (it.getType().toLowerCase().startsWith("jira") || it.getType().toLowerCase().startsWith("readonly")) {
                  value = collectValues(new StaticTypedIterableDecorator("FieldValue", AssociationSemantics.getToMany(entry, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine")));
                } else {
                  value = PrimitiveAssociationSemantics.get(it, "value", Object.class, null);
                }

                // A value is written only when it is non-null, the prototype exists, and the
                // entry's field belongs to the issue's own project. Otherwise it is lost when the
                // entry is removed.
                if (value != null) {
                  Entity customFieldPrototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(entry, "field"), "prototype");
                  if (!(EntityOperations.equals(customFieldPrototype, null))) {
                    Entity issue = AssociationSemantics.getToOne(entry, "issue");
                    if (EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entry, "field"), "project"), AssociationSemantics.getToOne(issue, "project"))) {
                      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).setValue(issue, value, customFieldPrototype);
                    }
                  }
                }
              }
            }
          });
        }

        // The entry is removed whatever the conversion did, which is what lets the batch loop
        // reach an empty pass.
        EntityOperations.remove(entry);
      }
      DnqUtils.getCurrentTransientSession().flush();
      if (log.isInfoEnabled()) {
        // Logs passes times the batch size, not an exact count. With 240 entries, the third pass
        // logs 300, and the empty fourth pass that ends the loop logs 400.
        log.info("Processed " + (i * PACKET) + " entries");
      }
    } while (convert);

    if (log.isInfoEnabled()) {
      log.info("Unprocessed " + QueryOperations.getSize(((Iterable<Entity>) QueryOperations.queryGetAll("CustomFieldEntry"))) + " entries, will be deleted");
    }
    if (log.isInfoEnabled()) {
      log.info("Unprocessed " + QueryOperations.getSize(((Iterable<Entity>) QueryOperations.queryGetAll("CustomFieldValue"))) + " values, will be deleted");
    }

    // Removes all CustomFieldValue entities first, then any CustomFieldEntry still present.
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("CustomFieldValue"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity v) {
        EntityOperations.remove(v);
      }
    });

    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("CustomFieldEntry"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity v) {
        EntityOperations.remove(v);
      }
    });

    // A null source iterable queries all ProjectCustomField entities whose nullValueText equals
    // null.
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query((Iterable<Entity>) null, "ProjectCustomField", new PropertyEqual("nullValueText", (Comparable) null)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity pcf) {
        PrimitiveAssociationSemantics.set(pcf, "nullValueText", "Undefined", String.class);
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringRemoveCustomFieldEntry.NAME, metaData);
  }

  /**
   * Flattens the given values into one list. For each value it adds the int if non-zero, the long
   * if non-zero and the string if non-null, in that order. So a value with int 5, long 0 and
   * string "a" adds [5, "a"].
   */
  public Iterable<Object> collectValues(final Iterable<Entity> values) {

    final List<Object> list = ListSequence.fromList(new ArrayList<Object>());
    Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
      public void visit(Entity v) {
        if (!(((Integer) PrimitiveAssociationSemantics.get(v, "int", Integer.class, null)).intValue() == 0)) {
          ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(v, "int", Integer.class, null));
        }
        if (!(((Long) PrimitiveAssociationSemantics.get(v, "long", Long.class, null)).longValue() == 0)) {
          ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(v, "long", Long.class, null));
        }
        if (!(PrimitiveAssociationSemantics.get(v, "string", String.class, null) == null)) {
          ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(v, "string", String.class, null));
        }
      }
    });
    return list;
  }
}
