/*
 * Migrates old CustomField entities and their CustomFieldInstance values to the prototype-based
 * custom field model, once per database and guarded by an ApplicationMetaData marker. apply
 * snapshots all old fields and passes each to applyFor, committing after each field. applyFor has
 * two paths. A field without a domain becomes a read-only prototype filled by the Jira converter,
 * or is deleted with its instances when none of them reaches a project. A typed field picks a
 * field type from its domain's entity type, attaches project custom fields to the projects that
 * listed it, and is filled by the domain converter. Both paths hand instances to convertInstances,
 * which converts and deletes them in committed batches of PACKET and leaves removing the old field
 * to applyFor.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntityStore;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.enumeration.MultiEnumFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.simple.date.DateFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.customfields.simple.string.StringFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCustomField extends Refactoring {

    /**
     * Key of the applied marker checked by shouldApply and saved by apply; a new value makes the
     * migration run again.
     */
    private static String NAME = "Migrate from old custom fields to new implementation and move to new package";
    /**
     * Batch size for convertInstances, and each batch ends in a commit. For example, 250 instances
     * are handled as 100, 100 and 50, followed by one empty pass that stops the loop.
     */
    private static int PACKET = 100;

    protected static Log log = LogFactory.getLog(RefactoringCustomField.class);

    @Override
    public boolean shouldApply(final Entity ruleEvent) {
        return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ruleEvent, "ApplicationMetaData")).refactoringApplied(NAME, ruleEvent);
    }

    @Override
    public void apply(final Entity ruleEvent) {

        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();

        // toListSequence builds the list of fields before the first applyFor call removes one, so
        // later removals do not affect the fields still to be visited.
        Sequence.fromIterable(new TreeKeepingEntityIterable(null, "CustomField", new QueryTree.GetAll())).toListSequence().visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                applyFor(it);
                // Committing after every field keeps each field's migration in its own commit
                // rather than one large transaction.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
            }
        });

        // Counts are taken after all fields were processed and only logged; they do not affect the
        // marker saved below.
        if (log.isInfoEnabled()) {
            log.info("Old custom fields in base: " + QueryOperations.getSize(new TreeKeepingEntityIterable(null, "CustomField", new QueryTree.GetAll())));
        }
        if (log.isInfoEnabled()) {
            log.info("Old custom fields instances in base: " + QueryOperations.getSize(new TreeKeepingEntityIterable(null, "CustomFieldInstance", new QueryTree.GetAll())));
        }

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ruleEvent, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, ruleEvent);

        // The marker is committed before the ignore is removed, so the rule engine starts handling
        // this thread again only after the migration is recorded.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }

    /**
     * Converts one old field: on the domain-less path it returns early, and on the typed path it
     * creates the prototype, the project custom fields and the converted values. Removing the
     * field is always its last step.
     */
    public void applyFor(final Entity field) {
        final Entity domain = AssociationSemantics.getToOne(field, "domain");

        // A null domain means no typed mapping exists, so the field is treated as an imported Jira
        // field or dropped.
        if (EntityOperations.equals(domain, null)) {
            Iterable<Entity> instances = new TreeKeepingEntityIterable(null, "CustomFieldInstance", new QueryTree.LinkEqual("field", field));
            // Instances are reduced to their distinct issues, and those to their distinct
            // projects; an empty result means no instance belongs to an issue in any project.
            Iterable<Entity> issues = QueryOperations.selectDistinct(instances, "issue");
            Iterable<Entity> projects = QueryOperations.selectDistinct(issues, "project");

            if (QueryOperations.isEmpty(projects)) {
                if (log.isWarnEnabled()) {
                    log.warn("Removed " + (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null) + " it has " + QueryOperations.getSize(instances) + " instances");
                }
                // The field and all its instances are removed in the same session, and the
                // caller's commit writes them together.
                EntityOperations.remove(field);
                Sequence.fromIterable(instances).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        EntityOperations.remove(it);
                    }
                });
            } else {
                // The prototype takes the old field's name and jiraId and always uses the
                // read-only field type, whatever values the instances hold.
                final Entity prototype = ((ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType")).getPrototype((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null));
                PrimitiveAssociationSemantics.set(prototype, "jiraId", (String) PrimitiveAssociationSemantics.get(field, "jiraId", String.class, null), String.class);
                // The prototype is committed before conversion because the Jira converter may
                // create project custom fields for it in a separate session.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
                convertInstances(instances, prototype, getJiraConverter());
                EntityOperations.remove(field);
            }
            return;
        }

        // The holder lets the type be chosen by the branches below while the anonymous visitor
        // further down reads it through a final reference.
        final Wrappers._T<CustomFieldType> newType = new Wrappers._T<CustomFieldType>(null);
        // Matching uses a prefix of the lowercased entity type, so a type such as "IntegerDomain"
        // becomes "integerdomain" and selects the integer field type; any type matching none of
        // the prefixes falls back to read-only.
        final String className = domain.getType().toLowerCase();
        if (className.startsWith("date")) {
            newType.value = (DateFieldType) ServiceLocator.getBean("dateFieldType");
        } else if (className.startsWith("integer")) {
            newType.value = (IntegerFieldType) ServiceLocator.getBean("integerFieldType");
        } else if (className.startsWith("singleenum")) {
            newType.value = (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType");
        } else if (className.startsWith("multienum")) {
            newType.value = (MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType");
        } else if (className.startsWith("text")) {
            newType.value = (StringFieldType) ServiceLocator.getBean("stringFieldType");
        } else {
            newType.value = (ReadOnlyFieldType) ServiceLocator.getBean("readOnlyFieldType");
        }
        // The new prototype keeps the old field's name, and the jiraId is copied across as on the
        // domain-less path.
        final Entity prototype = newType.value.getPrototype((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null));
        PrimitiveAssociationSemantics.set(prototype, "jiraId", (String) PrimitiveAssociationSemantics.get(field, "jiraId", String.class, null), String.class);

        // add custom fields to every old project
        Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll())).where(new IWhereFilter<Entity>() {
            // Keeps only projects whose customFields list contains this old field, so other
            // projects get no project custom field for the new prototype.
            public boolean accept(Entity it) {
                return QueryOperations.contains(SortOperations.sort("CustomField", "_int_element_order_Project_customFields",
                        new StaticTypedIterableDecorator("CustomField", AssociationSemantics.getToMany(it, "customFields")),
                        SortOperations.toComparator(new ISelector<Entity, Comparable>() {
                            public Comparable select(Entity it) {
                                return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_customFields", Integer.class, null);
                            }
                        }), true), field);
            }
        }).toListSequence().visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                // some fields have no droplist
                if (className.contains("enum") && EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), null)) {
                    return;
                }
                // An enum project field receives the old field's bundle, and the domain converter
                // later resolves enum values against the children of that bundle.
                final Entity f = newType.value.getProjectCustomField(it, prototype);
                if (DnqUtils._instanceOf(f, "EnumProjectCustomField")) {
                    Entity entity = AssociationSemantics.getToOne(field, "bundle");
                    DirectedAssociationSemantics.setToOne(DnqUtils.cast(f, "EnumProjectCustomField"), "bundle", DnqUtils.cast(entity, "EnumFieldsBundle"));
                }
                // Commits each project's new field separately before moving to the next project.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
            }
        });

        DnqUtils.getCurrentTransientSession().intermediateCommit();

        // Queries the instances again by their field link; convertInstances deletes each one it
        // processes, so afterwards only the old field itself remains.
        convertInstances(new TreeKeepingEntityIterable(null, "CustomFieldInstance", new QueryTree.LinkEqual("field", field)), prototype, getDomainConverter());

        // The field is removed only after all of its instances were converted and deleted.
        EntityOperations.remove(field);
    }

    /**
     * Each pass takes the first PACKET instances of the query again instead of using an offset.
     * Progress therefore relies on deleteInstance removing every instance it is given, and the
     * loop ends on the first pass that finds nothing.
     */
    private void convertInstances(final Iterable<Entity> instances, final Entity prototype,
                                  final _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> converter) {
        int skip = 0;
        boolean convert;
        do {
            convert = false;
            for (final Entity i : Sequence.fromIterable(QueryOperations.take(instances, PACKET)).toListSequence()) {
                converter.invoke(i, prototype);
                convert = true;
                deleteInstance(i);
            }
            // The logged figure is passes times PACKET and includes the final empty pass, so 250
            // instances log 100, 200, 300 and 400.
            ++skip;
            if (log.isInfoEnabled()) {
                log.info((skip * PACKET) + " instances processed");
            }
            // The commit at the end of each pass makes the deletions visible, so the next take
            // returns the next batch.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
        } while (convert);
    }

    /**
     * Builds the converter for typed fields. For an instance that has values and an issue, it
     * finds the ProjectCustomField for the prototype in the issue's project. Enum fields get their
     * values mapped onto bundle children; other fields get each stored value copied according to
     * the value's type.
     */
    private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> getDomainConverter() {
        return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
            public void invoke(final Entity instance, final Entity prototype) {
                if (Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"))).isNotEmpty()) {
                    final Entity issue = AssociationSemantics.getToOne(instance, "issue");
                    // An instance without an issue is skipped here, but convertInstances still
                    // deletes it.
                    if (EntityOperations.equals(issue, null)) {
                        return;
                    }
                    // getFirst returns the first of the project's fields whose prototype link
                    // matches, or null if the project has none for this prototype.
                    Entity projectCustomField = QueryOperations.getFirst(new TreeKeepingEntityIterable(
                            new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields")),
                            "ProjectCustomField",
                            new QueryTree.LinkEqual("prototype", prototype))
                    );
                    // Collects the resolved bundle entries so that an enum field is written once,
                    // with all matches together.
                    final List<Object> v = ListSequence.fromList(new ArrayList<Object>());
                    if (DnqUtils._instanceOf(projectCustomField, "EnumProjectCustomField")) {
                        final Entity projectCustomField2 = projectCustomField;

                        final Iterable<Entity> fieldValues =
                                QueryOperations.selectDistinct(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values")), "");

                        Sequence.fromIterable(fieldValues).visitAll(new IVisitor<Entity>() {
                            @Override
                            public void visit(final Entity enumField) {
                                // Each distinct value is searched for among the bundle's children
                                // sorted by order, and only an identical entity counts. Values
                                // that are not in the bundle add nothing to v.
                                final Entity f = QueryOperations.getFirst(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children",
                                    new _FunctionTypes._return_P0_E0<ISequence<Entity>>() {
                                        public ISequence<Entity> invoke() {
                                            return Sequence.fromIterable(new StaticTypedIterableDecorator("EnumField",
                                                    AssociationSemantics.getToMany(
                                                            AssociationSemantics.getToOne(DnqUtils.cast(projectCustomField2, "EnumProjectCustomField"), "bundle"),
                                                            "children")))
                                            .where(new IWhereFilter<Entity>() {
                                                public boolean accept(final Entity it) {
                                                    return EntityOperations.equals(it, enumField);
                                                }
                                            });
                                        }
                                    }.invoke(),
                                SortOperations.toComparator(new ISelector<Entity, Comparable>() {
                                    public Comparable select(Entity it) {
                                        return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null);
                                    }
                                }), true));
                                if (!EntityOperations.equals(f, null)) {
                                    ListSequence.fromList(v).addElement(f);
                                }
                            }
                        });
                        // The value is set only when at least one entry matched, so an instance
                        // whose values are all outside the bundle leaves the issue's field
                        // unchanged.
                        if (ListSequence.fromList(v).isNotEmpty()) {
                            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype,
                                    "CustomFieldPrototype")).
                                    getWrapper(
                                            issue, projectCustomField, prototype).
                                            setValue(v);
                        }
                    } else {
                        Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"))).visitAll(new IVisitor<Entity>() {
                            public void visit(Entity it) {
                                if (EntityOperations.equals(it, null)) {
                                    return;
                                }
                                Object value;
                                // The branch depends on each value's lowercased entity type: date
                                // values give their "date" long, types starting with "jira" give
                                // all of the instance's values through collectValues, and anything
                                // else gives its "value" property.
                                if (it.getType().toLowerCase().startsWith("datefieldvalue")) {
                                    value = PrimitiveAssociationSemantics.get(it, "date", Long.class, null);
                                } else if (it.getType().toLowerCase().startsWith("jira")) {
                                    // The collected list covers every value of the instance, so an
                                    // instance with three jira values sets the same three-item
                                    // list three times.
                                    value = collectValues(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values")));
                                } else {
                                    value = PrimitiveAssociationSemantics.get(it, "value", Object.class, null);
                                }
                                // A null value or a missing prototype writes nothing for this
                                // value entity; the rest of the instance's values are still
                                // processed.
                                if (value == null || EntityOperations.equals(prototype, null)) {
                                    return;
                                }
                                ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(
                                        prototype, "CustomFieldPrototype")).
                                            getWrapper(issue, projectCustomField, prototype).
                                                setValue(value);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Builds the converter for domain-less fields. Unlike the domain converter, it finds or
     * creates the project custom field and writes all of the instance's values as a single
     * collection.
     */
    private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> getJiraConverter() {
        return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
            public void invoke(final Entity instance, final Entity prototype) {
                if (Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"))).isNotEmpty()) {
                    final Entity issue = AssociationSemantics.getToOne(instance, "issue");
                    if (EntityOperations.equals(issue, null)) {
                        return;
                    }
                    final Entity projectCustomField =
                            findOrCreateProjectCustomField(
                                    AssociationSemantics.getToOne(issue, "project"),
                                    prototype);
                    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).
                        getWrapper(issue, projectCustomField, prototype).setValue(
                                collectValues(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"))));
                }
            }
        };
    }

    /**
     * Flattens value entities into one list, reading "int", "long" and "string" in that order, so
     * one entity can add up to three items. Zero numbers are dropped and empty strings are kept:
     * int 5, long 0 and string "x" give [5, "x"].
     */
    public Iterable<Object> collectValues(final Iterable<Entity> values) {
        final List<Object> list = ListSequence.fromList(new ArrayList<Object>());
        Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                if (PrimitiveAssociationSemantics.get(it, "int", Integer.class, null) != null && ((Integer) PrimitiveAssociationSemantics.get(it, "int", Integer.class, null)).intValue() != 0) {
                    ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(it, "int", Integer.class, null));
                }
                if (PrimitiveAssociationSemantics.get(it, "long", Long.class, null) != null && ((Long) PrimitiveAssociationSemantics.get(it, "long", Long.class, null)).longValue() != 0L) {
                    ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(it, "long", Long.class, null));
                }
                if (PrimitiveAssociationSemantics.get(it, "string", String.class, null) != null) {
                    ListSequence.fromList(list).addElement(PrimitiveAssociationSemantics.get(it, "string", String.class, null));
                }

            }
        });
        return list;
    }

    /**
     * Deletes an instance in up to three steps, each tried only if the previous one threw
     * IllegalArgumentException: a normal remove, then a remove after clearing its values, and then
     * unlinking it from its issue before a direct store delete.
     */
    private void deleteInstance(final Entity instance) {
        try {
            EntityOperations.remove(instance);
        }
        catch (IllegalArgumentException ex1) {
            // On the first failure, each value entity is deleted through the store and the
            // "values" links are dropped before the remove is retried.
            Sequence.fromIterable(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(instance, "values"))).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityRefactoring(it);
                }
            });
            ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(instance, "values");
            try {
                EntityOperations.remove(instance);
            }
            catch(IllegalArgumentException ex2) {
                // On the second failure, the instance is first unlinked from its issue's
                // customFields when an issue exists, and then deleted directly through the store.
                if (!EntityOperations.equals(AssociationSemantics.getToOne(instance, "issue"), null)) {
                    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"))
                            .deleteLinkRefactoring(
                                    AssociationSemantics.getToOne(instance, "issue"),
                                    "customFields",
                                    instance);
                }
                ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"))
                        .deleteEntityRefactoring(instance);
            }
        }
    }

    /**
     * Returns p's project custom field whose prototype link matches, or asks the prototype's type
     * to supply one when none exists. The lookup runs in the caller's session and the creation
     * runs in a new session.
     */
    public Entity findOrCreateProjectCustomField(final Entity p, final Entity prototype) {
        Entity projectCustomField = QueryOperations.getFirst(new TreeKeepingEntityIterable(
                new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(p, "fields")), "ProjectCustomField",
                new QueryTree.LinkEqual("prototype", prototype)));
        if (EntityOperations.equals(projectCustomField, null)) {
            // the project field is created in a separate session, the current one is suspended meanwhile
            TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
            if (superSession != null) {
                // The outer session is suspended only if one exists, and the outer finally resumes
                // it on every path, including the one that throws.
                TransientStoreUtil.suspend(superSession);
            }
            try {
                TransientStoreSession ts = DnqUtils.beginTransientSession("findOrCreateProjectCustomField_0", false);
                try {
                    projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).
                        getType(prototype).getProjectCustomField(p, prototype);
                } catch (Throwable e) {
                    TransientStoreUtil.abort(e, ts);
                    throw new RuntimeException("Actual throws is inside about.");
                } finally {
                    TransientStoreUtil.commit(ts);
                }
            } finally {
                if (superSession != null) {
                    DnqUtils.resumeTransientSession(superSession);
                }
            }
        }
        // The result is either the field found in the caller's session or the one supplied inside
        // the nested session.
        return projectCustomField;
    }

}
