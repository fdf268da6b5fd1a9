/*
 * Migrates each old CustomField entity to a prototype of the new custom field types, copies the
 * values held by its CustomFieldInstance entities onto issues, then deletes the old field and its
 * instances. apply hands fields to applyFor one at a time, with an intermediate commit after each.
 * applyFor picks the new type from the entity type of the field's domain, or uses read-only when
 * there is no domain, and creates the project custom fields. It then passes the instances to
 * convertInstances with a converter. convertInstances works in batches of PACKET, sending each
 * instance to the converter and then to deleteInstance. Both converters find the issue's project
 * custom field for the prototype and write through the CustomFieldPrototype wrapper.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.enumeration.MultiEnumFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.customfields.simple.string.StringFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCustomField extends Refactoring {

  @Override
  public void apply(final Entity storeEntity) {
    // The query is copied into a list before visiting, so fields removed inside applyFor do not
    // disturb the iteration. The commit after each field stores that field's migration before the
    // next one starts.
    Sequence.fromIterable(QueryOperations.queryGetAll("CustomField")).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        applyFor(it);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    });
    // Both counts are taken after every field was visited, so they report the old entities left
    // over once the migration has run.
    if (log.isInfoEnabled()) {
      log.info("Old custom fields in base: " + QueryOperations.getSize(QueryOperations.queryGetAll("CustomField")));
    }
    if (log.isInfoEnabled()) {
      log.info("Old custom fields instances in base: " + QueryOperations.getSize(QueryOperations.queryGetAll("CustomFieldInstance")));
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(storeEntity, "ApplicationMetaData")).saveAsAppliedRefactoring("Migrate from old custom fields to new implementation and move to new package", storeEntity);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * Migrates one old field. Its prototype, and any project custom fields, are created before
   * instances are converted because the converters look them up by prototype. The old field entity
   * is removed last in every branch.
   */
  public void applyFor(final Entity field) {
    Entity domain = AssociationSemantics.getToOne(field, "domain");
    // A field with no domain becomes a read-only prototype, but only if some instance leads to an
    // issue that has a project.
    if (EntityOperations.equals(domain, null)) {
      Iterable<Entity> instances = QueryOperations.query(null, "CustomFieldInstance", new LinkEqual("field", field));
      Iterable<Entity> issues = QueryOperations.selectDistinct(instances, "issue");
      Iterable<Entity> projects = QueryOperations.selectDistinct(issues, "project");
      // An empty result means no instance reaches an issue with a project. The field and all its
      // instances are then removed without converting any values.
      if (QueryOperations.isEmpty(projects)) {
        if (log.isWarnEnabled()) {
          log.warn("Removed " + PrimitiveAssociationSemantics.get(field, "name", String.class, null) + " it has " + QueryOperations.getSize(instances) + " instances");
        }
        EntityOperations.remove(field);
        Sequence.fromIterable(instances).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            EntityOperations.remove(it);
          }
        });
        return;
      }
      final ReadOnlyFieldType readOnly = ((ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType"));
      Entity prototype = readOnly.getPrototype(PrimitiveAssociationSemantics.get(field, "name", String.class, null));
      PrimitiveAssociationSemantics.set(prototype, "jiraId", (String) PrimitiveAssociationSemantics.get(field, "jiraId", String.class, null), String.class);
      // The prototype with its copied jiraId is committed before any instance is converted against
      // it.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // No project custom fields are created in this branch, so the Jira converter creates them
      // per issue project as needed.
      convertInstances(instances, prototype, getJiraConverter());
      EntityOperations.remove(field);
      return;
    }
    final Wrappers._T<CustomFieldType> newType = new Wrappers._T<CustomFieldType>(null);
    // The lowercased entity type is matched by prefix in this order. For example, a type named
    // MultiEnumDomain becomes multienumdomain and selects multiEnumFieldType. A type matching none
    // of the prefixes falls through to read-only.
    String className = domain.getType().toLowerCase();
    if (className.startsWith("date")) {
      newType.value = ((DateFieldType) ServiceLocator.getBean("dateFieldType"));
    } else if (className.startsWith("integer")) {
      newType.value = ((IntegerFieldType) ServiceLocator.getBean("integerFieldType"));
    } else if (className.startsWith("singleenum")) {
      newType.value = ((SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType"));
    } else if (className.startsWith("multienum")) {
      newType.value = ((MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType"));
    } else if (className.startsWith("text")) {
      newType.value = ((StringFieldType) ServiceLocator.getBean("stringFieldType"));
    } else {
      newType.value = ((ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType"));
    }
    Entity prototype = newType.value.getPrototype(PrimitiveAssociationSemantics.get(field, "name", String.class, null));
    PrimitiveAssociationSemantics.set(prototype, "jiraId", (String) PrimitiveAssociationSemantics.get(field, "jiraId", String.class, null), String.class);
    // Only projects whose ordered customFields contain this old field get a project custom field
    // for the new prototype.
    Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(QueryOperations.query(new StaticTypedIterableDecorator("CustomField", AssociationSemantics.getToMany(it, "customFields"), (QueryEngine) ServiceLocator.getBean("queryEngine")), "CustomField", new SortByProperty(null, "_int_element_order_Project_customFields", true)), field);
      }
    }).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // An enum-like old field without a bundle gets no project custom field in this project.
        if (className.contains("enum") && EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), null)) {
          return;
        }
        Entity f = newType.value.getProjectCustomField(it, prototype);
        // For bundle-backed types, the old field's bundle is carried over to the new project
        // custom field.
        if (DnqUtils._instanceOf(f, "BundleProjectCustomField")) {
          Entity bundle = AssociationSemantics.getToOne(field, "bundle");
          DirectedAssociationSemantics.setToOne(DnqUtils.cast(f, "BundleProjectCustomField"), "bundle", DnqUtils.cast(bundle, "FieldBundle"));
        }
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    });
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    // The query is built again here and run only after all project custom fields exist, because
    // the domain converter looks them up but never creates them.
    convertInstances(QueryOperations.query(null, "CustomFieldInstance", new LinkEqual("field", field)), prototype, getDomainConverter());
    EntityOperations.remove(field);
  }

  private static final String NAME = "Migrate from old custom fields to new implementation and move to new package";
  /**
   * Batch size for convertInstances. It is also the multiplier in the progress log.
   */
  private static final int PACKET = 100;
  protected static Log log = LogFactory.getLog(RefactoringCustomField.class);

  /**
   * Repeats rounds until a round finds no instance. Each round takes up to PACKET instances,
   * converts them, deletes them and commits.
   */
  private void convertInstances(Iterable<Entity> instances, final Entity prototype, _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> converter) {
    int skip = 0;
    boolean convert;
    do {
      convert = false;
      // take is always applied from the start of the query, not at an offset. The loop advances
      // only because deleteInstance removes each processed instance, so the next take sees the
      // following ones.
      for (Entity i : Sequence.fromIterable(QueryOperations.take(instances, PACKET)).toListSequence()) {
        converter.invoke(i, prototype);
        deleteInstance(i);
        convert = true;
      }
      // skip only counts rounds, so the logged number is rounds times PACKET. For 250 instances
      // the rounds hold 100, 100, 50 and 0, and the log shows 100, 200, 300 and 400.
      skip++;
      if (log.isInfoEnabled()) {
        log.info(skip * PACKET + " instances processed");
      }
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } while (convert);
  }

  /**
   * Builds the converter used for fields that had a domain. It writes to the project custom field
   * that applyFor already created for the issue's project.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> getDomainConverter() {
    return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity instance, Entity prototype) {
        // Instances without values, or without an issue, are skipped here but are still deleted by
        // convertInstances.
        if (!QueryOperations.isEmpty(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine")))) {
          final Entity issue = AssociationSemantics.getToOne(instance, "issue");
          if (EntityOperations.equals(issue, null)) {
            return;
          }
          // The issue's project is searched for a project custom field tied to this prototype, and
          // none is created if it is missing.
          final Entity projectCustomField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
          final List<Object> v = ListSequence.fromList(new ArrayList<Object>());
          if (DnqUtils._instanceOf(projectCustomField, "BundleProjectCustomField")) {
            // Takes the distinct targets of the old values' field link. Each target is kept only
            // if it is one of the children of the new field's bundle, so targets outside that
            // bundle are dropped.
            Iterable<Entity> fieldValues = QueryOperations.selectDistinct(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine")), "field");
            for (final Entity enumField : fieldValues) {
              final Entity f = DnqUtils.cast(QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(DnqUtils.cast(projectCustomField, "BundleProjectCustomField"), "bundle"), "children")).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity it) {
                  return EntityOperations.equals(it, enumField);
                }
              })), "EnumField");
              if (!(EntityOperations.equals(f, null))) {
                ListSequence.fromList(v).addElement(f);
              }
            }
            // If no value matched a bundle child, the issue's value is left untouched.
            if (ListSequence.fromList(v).isNotEmpty()) {
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getWrapper(issue, projectCustomField, prototype).setValue(v);
            }
          } else {
            Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine"))).visitAll(new IVisitor<Entity>() {
              public void visit(Entity it) {
                if (EntityOperations.equals(it, null)) {
                  return;
                }
                Object value;
                // The type name decides where the raw value lives. Date values are read from the
                // long date property.
                if (it.getType().toLowerCase().startsWith("datefieldvalue")) {
                  value = PrimitiveAssociationSemantics.get(it, "date", Long.class, null);
                } else if (it.getType().toLowerCase().startsWith("jira")) {
                  // A Jira-typed value gathers all of the instance's values through collectValues,
                  // not just this one.
                  value = collectValues(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine")));
                } else {
                  value = PrimitiveAssociationSemantics.get(it, "value", Object.class, null);
                }
                // Null values, and a missing prototype, leave the issue unchanged.
                if (value == null) {
                  return;
                }
                if (EntityOperations.equals(prototype, null)) {
                  return;
                }
                ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getWrapper(issue, projectCustomField, prototype).setValue(value);
              }
            });
          }
        }
      }
    };
  }

  /**
   * Builds the converter used for fields without a domain. Unlike the domain converter, it creates
   * the project custom field when the issue's project lacks one. It always writes the list from
   * collectValues.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> getJiraConverter() {
    return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity instance, final Entity prototype) {
        if (!QueryOperations.isEmpty(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine")))) {
          final Entity issue = AssociationSemantics.getToOne(instance, "issue");
          if (EntityOperations.equals(issue, null)) {
            return;
          }
          Entity projectCustomField = findOrCreateProjectCustomField(AssociationSemantics.getToOne(issue, "project"), prototype);
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getWrapper(issue, projectCustomField, prototype).setValue(collectValues(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine"))));
        }
      }
    };
  }

  /**
   * Flattens each value's int, long and string properties into one list, skipping zero numbers and
   * null strings. For example, a value with int 5, long 0 and string "x" adds 5 and "x".
   */
  public Iterable<Object> collectValues(Iterable<Entity> values) {
    final List<Object> list = ListSequence.fromList(new ArrayList<Object>());
    Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (PrimitiveAssociationSemantics.get(it, "int", Integer.class, null) != 0) {
          ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(it, "int", Integer.class, null));
        }
        if (PrimitiveAssociationSemantics.get(it, "long", Long.class, null) != 0) {
          ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(it, "long", Long.class, null));
        }
        if ((PrimitiveAssociationSemantics.get(it, "string", String.class, null) != null)) {
          ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(it, "string", String.class, null));
        }
      }
    });
    return list;
  }

  /**
   * Escalates through three steps. First a normal remove. If that throws IllegalArgumentException,
   * it deletes the instance's values and its values links at store level, then tries the remove
   * again. If that still fails, it unlinks the instance from its issue's customFields and deletes
   * it directly.
   */
  private void deleteInstance(final Entity instance) {
    try {
      EntityOperations.remove(instance);
    } catch (IllegalArgumentException e) {
      Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"), (QueryEngine) ServiceLocator.getBean("queryEngine"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityRefactoring(it);
        }
      });
      ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(instance, "values");
      try {
        EntityOperations.remove(instance);
      } catch (IllegalArgumentException ex1) {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(instance, "issue"), null)) {
          ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinkRefactoring(AssociationSemantics.getToOne(instance, "issue"), "customFields", instance);
        }
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityRefactoring(instance);
      }
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Returns the project's existing project custom field for the prototype. Otherwise it creates
   * one through the prototype's type. The creation runs in a new transaction, and its result is
   * passed out through the wrapper.
   */
  public Entity findOrCreateProjectCustomField(final Entity project, final Entity prototype) {
    final Wrappers._T<Entity> projectCustomField = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype))));
    if (EntityOperations.equals(projectCustomField.value, null)) {
      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          projectCustomField.value = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype);
        }
      });
    }
    return projectCustomField.value;
  }

}
