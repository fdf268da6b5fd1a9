/*
 * Keeps bundle custom field defaults consistent when bundles or fields are merged. For a bundle
 * merge, each defaults entity pointing at the old bundle is repointed to the new one. For a field
 * merge, the old field is swapped for the new one in every defaults entity's default values, and
 * the new field gets an element-order value.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class DefaultsMergeHandler implements MergeFieldBundleHandler, MergeFieldHandler {
  /**
   * Every defaults entity whose bundle link equals from is moved to to; entities of other bundles
   * are left alone.
   */
  public void handleFieldBundleMerge(Entity from, Entity to) {
    for (final Entity cfd : Sequence.fromIterable(QueryOperations.query(null, "BundleCustomFieldDefaults", new LinkEqual("bundle", from)))) {
      DirectedAssociationSemantics.setToOne(cfd, "bundle", to);
    }
  }

  public void handleFieldMerge(final Entity from, Entity to) {
    // Selects every defaults entity whose defaultValues currently contain from.
    for (final Entity cfd : Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("BundleCustomFieldDefaults")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(QueryOperations.query(AssociationSemantics.<Entity>getToMany(it, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)), from);
      }
    })) {
      // The old field is removed before the new one is linked, so only to remains as the
      // replacement in that list.
      DirectedAssociationSemantics.removeToMany(cfd, "defaultValues", from);
      DirectedAssociationSemantics.createToMany(cfd, "defaultValues", to);
      // Raises the defaults' association-order counter by 256 and writes the result of that set as
      // to's element order. For example, a counter of 512 becomes 768, and to gets 768.
      PrimitiveAssociationSemantics.set(to, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(cfd, "_int_association_order_BundleCustomFieldDefaults_defaultValues", ((Integer) PrimitiveAssociationSemantics.get(cfd, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, (Integer) null)) + 256, Integer.class), Integer.class);
    }
  }
}
