/*
 * Provides a query-parser keyword for a bundle-valued custom field that is matched by its field
 * type alone rather than by one field prototype. `as` narrows a generic parsed value to a
 * `BundleCustomFieldValue` of this exact field type. `getReadPermittedProjectCustomFields` uses
 * that result to ask the security bean which project custom fields on the value's bundle the
 * current user may read. `acceptsFieldValue` accepts a bundle value only when one of those fields
 * belongs to an allowed project.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ParserAloneBundleField<T extends Entity> extends AloneCustomField<T> {
  /**
   * Supplies the key and tree keys passed to the superclass, and is compared against each parsed
   * value's field type in `as`.
   */
  private final BundleCustomFieldType customFieldType;

  public ParserAloneBundleField(BundleCustomFieldType customFieldType) {
    super(customFieldType.getKey(), customFieldType.getTreeKeys());
    this.customFieldType = customFieldType;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // For bundle values the answer is decided here and never falls through to the superclass; a
    // value of another bundle field type yields an empty list and so false.
    if (value instanceof BundleCustomFieldValue) {
      return !QueryOperations.isEmpty(Sequence.fromIterable(getReadPermittedProjectCustomFields(value, false)).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          Entity project = AssociationSemantics.getToOne(it, "project");
          // An empty `projects` iterable means no project restriction, so every readable project
          // custom field counts; otherwise the field's project must be among those given.
          if (!(QueryOperations.isEmpty(projects)) && !(QueryOperations.contains(projects, project))) {
            return false;
          }
          return true;
        }
      }));
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  protected BaseFieldValue<T> as(IFieldValue filterField) {
    // Yields null both for values of other classes and for a null argument, since
    // `isInstance(null)` is false.
    BundleCustomFieldValue filterCreator = castIfInstance(filterField, BundleCustomFieldValue.class);
    // A bundle value created for a different custom field type is rejected, so this keyword only
    // claims values of its own type.
    return (filterCreator != null && equalsNullSafe(filterCreator.getCustomFieldType(), customFieldType) ? filterCreator : null);
  }

  @Override
  public Iterable<Entity> getReadPermittedProjectCustomFields(IFieldValue value, boolean sorted) {
    BaseFieldValue<T> filterCreator = as(value);
    if (filterCreator == null) {
      return Collections.emptyList();
    }
    // The value entity's `bundle` link selects which project custom fields are looked up.
    Entity bundle = AssociationSemantics.getToOne(filterCreator.getFieldValue(), "bundle");
    Security security = (Security) ServiceLocator.getBean("security");
    return security.getPermittedProjectCustomFields(CurrentUserResidence.getResident(), bundle, sorted, true);
  }

  @Override
  public CustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  private static <T> T castIfInstance(Object o, Class<T> type) {
    // The unchecked cast cannot fail because `isInstance` was checked first.
    return (type.isInstance(o) ? (T) o : null);
  }

  private static boolean equalsNullSafe(Object first, Object second) {
    // Two nulls compare equal; null against a non-null value compares unequal.
    return (first != null ? first.equals(second)
      : first == second);
  }
}
