/*
 * Merges custom-field data for project-level fields when a bundle, or a value inside a bundle, is
 * folded into another. A bundle merge repoints every BundleProjectCustomField from the old bundle
 * to the new one. A value merge does three things in order. It swaps `from` for `to` in the
 * default values of every project field that lists `from`. It flushes the session. It then
 * rewrites the issues of each project field on `from`'s bundle through
 * ProjectFieldsUtil.replaceValueInIssues.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectFieldMergeHandler implements MergeFieldBundleHandler, MergeFieldHandler {

  @Override
  public void handleFieldBundleMerge(Entity fromBundle, final Entity toBundle) {
    // Selects the project fields whose "bundle" link is fromBundle, and setToOne replaces that
    // link, so no field stays on the old bundle.
    for (final Entity projectField : QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", fromBundle))) {
      DirectedAssociationSemantics.setToOne(projectField, "bundle", toBundle);
    }
  }

  @Override
  public void handleFieldMerge(final Entity from, final Entity to) {
    // for all defaults in fields - pointing them to "to" value
    Iterable<Entity> projectFields = Sequence.fromIterable(QueryOperations.queryGetAll("BundleProjectCustomField")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity pcf) {
        // Loads the field's default values in stored element order and keeps the field only if
        // `from` is among them.
        Iterable<Entity> entities = QueryOperations.query(AssociationSemantics.getToMany(pcf, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleProjectCustomField_defaultValues", true));
        return QueryOperations.contains(entities, from);
      }
    });

    // map default values

    for (final Entity projectField : projectFields) {
      // The old value is unlinked first, and then `to` is appended, so `to` goes to the end of the
      // default list rather than into `from`'s old position.
      DirectedAssociationSemantics.removeToMany(projectField, "defaultValues", from);
      new _FunctionTypes._return_P0_E0<Comparable>() {
        @Override
        public Comparable invoke() {
          Entity addend = to;
          // For example, a field order counter of 512 becomes 768, and `to` gets element order
          // 768, which places it after the remaining defaults.
          DirectedAssociationSemantics.createToMany(projectField, "defaultValues", addend);
          // the new element takes the next association order slot (step 256)
          return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleProjectCustomField_defaultValues", PrimitiveAssociationSemantics.set(projectField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(projectField, "_int_association_order_BundleProjectCustomField_defaultValues", Integer.class, null)).intValue() + 256), Integer.class), Integer.class);
        }

      }.invoke();

    }

    // Pushes the pending default-value edits in the transient session to the store before the
    // issue rewrite starts.
    DnqUtils.getCurrentTransientSession().flush();

    // Reads `from`'s bundle at this point, so `from` must still be linked to it. toListSequence
    // fixes the list of fields before any issue is changed.
    for (final Entity projectField : Sequence.fromIterable(QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", AssociationSemantics.getToOne(from, "bundle")))).toListSequence()) {
      ProjectFieldsUtil.replaceValueInIssues(projectField, from, to);
    }

  }
}
