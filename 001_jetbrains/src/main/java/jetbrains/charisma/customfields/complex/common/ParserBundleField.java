/*
 * Serves as the abstract base for parser keywords whose custom field, tied to one field prototype,
 * takes its values from a bundle. Key, tree keys and field type are all delegated to the
 * `BundleCustomFieldType` given at construction. Range support works in two steps: `getRange`
 * turns two bound values into a bundle plus a low and a high ordinal, and `getIssueRange` builds a
 * database query from that triple. Subclasses reuse `getRange` for in-memory range checks.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class ParserBundleField extends CategorizedCustomField {
  /**
   * Shared by all subclasses through `getCustomFieldType`, which they use to read, write and
   * filter issue values.
   */
  private final BundleCustomFieldType customFieldType;

  public ParserBundleField(Entity customFieldPrototype, BundleCustomFieldType customFieldType) {
    super(customFieldPrototype);
    this.customFieldType = customFieldType;
  }

  public String getKey() {
    return customFieldType.getKey();
  }

  @Override
  protected BundleCustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return customFieldType.getTreeKeys();
  }

  @Override
  protected boolean supportVisualFiltering() {
    return true;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    if (value instanceof BundleCustomFieldValue) {
      // Acceptance depends on the projects that use this value for this prototype, compared with
      // the projects in scope by the two-argument overload.
      return this.acceptsFieldValue(projects, ((BundleCustomFieldValue) value).getProjectsUsingValue(this.getCustomFieldPrototype()));
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    // A null range means the bounds cannot form a range, and the method then returns null instead
    // of running a query.
    Tuples._3<Entity, Integer, Integer> range = getRange(leftBound, rightBound);
    if (range != null) {
      // The prototype's id is used as the name of the issue's link to its value, and both
      // conditions apply to that link: the linked value belongs to the range's bundle, and its
      // `ordinal` lies between the two bounds.
      return QueryOperations.query("Issue", new And(new LinksEqualDecorator(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(this.getCustomFieldPrototype()), new LinkEqual("bundle", (Entity) range._0()), "Field"), new LinksEqualDecorator(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(this.getCustomFieldPrototype()), new PropertyRange("ordinal", (Comparable) range._1(), (Comparable) range._2()), "Field")));
    }
    return null;
  }

  /**
   * Returns (bundle, lower ordinal, upper ordinal) when both bounds are bundle values from the
   * same bundle, and null otherwise.
   */
  protected Tuples._3<Entity, Integer, Integer> getRange(IFieldValue leftBound, IFieldValue rightBound) {
    if (leftBound instanceof BundleCustomFieldValue && rightBound instanceof BundleCustomFieldValue) {
      BundleCustomFieldValue leftCreator = (BundleCustomFieldValue) leftBound;
      BundleCustomFieldValue rightCreator = (BundleCustomFieldValue) rightBound;
      Entity leftField = DnqUtils.cast(leftCreator.getFieldValue(), "Field");
      Entity rightField = DnqUtils.cast(rightCreator.getFieldValue(), "Field");
      // Ordinals only give an order within one bundle, so bounds taken from two different bundles
      // produce no range.
      if (EntityOperations.equals(AssociationSemantics.getToOne(leftField, "bundle"), AssociationSemantics.getToOne(rightField, "bundle"))) {
        int l = (Integer) PrimitiveAssociationSemantics.get(leftField, "ordinal", Integer.class, null);
        int r = (Integer) PrimitiveAssociationSemantics.get(rightField, "ordinal", Integer.class, null);
        // Bounds may be given in either order: a left value with ordinal 5 and a right value with
        // ordinal 2 give the triple (bundle, 2, 5).
        if (r < l) {
          int c = l;
          l = r;
          r = c;
        }
        return MultiTuple.from(AssociationSemantics.getToOne(leftField, "bundle"), Integer.valueOf(l), Integer.valueOf(r));
      }
    }
    return null;
  }
}
