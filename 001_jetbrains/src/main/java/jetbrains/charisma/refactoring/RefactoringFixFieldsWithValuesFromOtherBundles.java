/*
 * Repairs bundle custom-field values on issues that point to entries of some other bundle. For
 * each project, it reads the project's BundleProjectCustomField entries once, then pages through
 * the project's issues 100 at a time, checking every field on every issue. A bad value is swapped
 * for the value of the same name in the field's own bundle, or dropped if there is none. If that
 * leaves nothing and the field may not be empty, the field's default values are set instead. The
 * session is flushed after each page, and the refactoring is recorded as applied once all projects
 * are done.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixFieldsWithValuesFromOtherBundles extends Refactoring {
    protected static Log log = LogFactory.getLog(RefactoringFixFieldsWithValuesFromOtherBundles.class);

    public void apply(Entity metaDataEntity) {
        // Projects are copied to a list before any issue is changed.
        for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
            // The project's bundle fields are queried once and then iterated again for every
            // issue.
            Iterable<Entity> bundleFields = QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("project", project));
            boolean goOn = true;
            int from = 0;
            // goOn is cleared before each page and set again by any issue on that page, so the
            // loop ends after the first empty page. With 250 issues, the pages hold 100, 100, 50
            // and then 0, and the log reports 0, 100, 200 and 250.
            while (goOn) {
                if (log.isInfoEnabled()) {
                    log.info(from + " issues processed in project " + (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
                }
                goOn = false;
                // from counts the issues seen so far, so the page skips from issues and takes from
                // + 100 - from, which is 100. The list copy fixes the page's contents before its
                // issues are edited.
                Iterable<Entity> issuesToProcess = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, "Issue", new LinkEqual("project", project)), from), from + 100 - from)).toListSequence();
                for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
                    goOn = true;
                    from++;
                    for (Entity field : Sequence.fromIterable(bundleFields)) {
                        processIssue(field, issue);
                    }
                }
                // Each page's changes are flushed before the next page is read.
                DnqUtils.getCurrentTransientSession().flush();
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

    private void processIssue(Entity field, Entity issue) {
        // The permitted values are exactly the children of the field's bundle.
        Iterable<Entity> permittedValues = AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children");
        // The issue's current values are read through the field's prototype and cast to Field
        // entities.
        Iterable<Entity> values = Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).select(new ISelector<Object, Entity>() {
            public Entity select(Object o) {
                return DnqUtils.cast(o, "Field");
            }
        });
        // A bad value is any current value that is not among the bundle's children.
        Iterable<Entity> badValues = QueryOperations.exclude(values, permittedValues);
        if (!(QueryOperations.isEmpty(badValues))) {
            if (log.isInfoEnabled()) {
                log.info("Found bad values for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
            }
            // replace values from other bundles with same-named values of the field's own bundle
            Iterable<Entity> goodValues = QueryOperations.exclude(values, badValues);
            final Iterable<String> badValueNames = Sequence.fromIterable(badValues).select(new ISelector<Entity, String>() {
                public String select(Entity it) {
                    return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
                }
            });
            // The good values are the current values that were allowed, plus the bundle children
            // whose name matches a bad value. An issue holding "Critical" from another bundle gets
            // this bundle's "Critical"; if the bundle has no "Critical", that value is dropped.
            goodValues = QueryOperations.concat(goodValues, Sequence.fromIterable(permittedValues).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity it) {
                    return Sequence.fromIterable(badValueNames).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
                }
            }));
            // Default values are used only when nothing valid remains and canBeEmpty is false;
            // otherwise even an empty set of good values is written.
            if ((QueryOperations.isEmpty(goodValues) && !((Boolean) PrimitiveAssociationSemantics.get(field, "canBeEmpty", Boolean.class, null)))) {
                ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(issue, ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getDefaultValues(field), AssociationSemantics.getToOne(field, "prototype"));
            } else {
                ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(goodValues).select(new ISelector<Entity, Object>() {
                    // The identity selection changes the sequence's element type from Entity to
                    // Object for setValues.
                    public Object select(Entity it) {
                        return it;
                    }
                }), AssociationSemantics.getToOne(field, "prototype"));
            }
        }
    }
}
