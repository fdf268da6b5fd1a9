/*
 * Editor-side wrapper that binds a project custom field to a MultiBundleFieldType. It offers the
 * field bundle's sorted elements as choices and decides whether values load lazily. It writes a
 * new value only when it differs from the current one.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MultiBundleFieldWrapper<T extends Entity> extends ComplexCustomFieldWrapper<Entity, Iterable<T>> {

  public MultiBundleFieldWrapper(IssueContainer issueContainer, Entity customField, CustomFieldType type) {
    super(issueContainer, customField, type);
  }

  /**
   * Here field is the project custom field, and its bundle supplies the sorted choices.
   */
  public Iterable<Entity> getPossibleValues() {
    return (((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle"))).getSorted(AssociationSemantics.getToOne(field, "bundle"));
  }

  @Override
  public Entity getProjectCustomField() {
    return super.getProjectCustomField();
  }

  @SuppressWarnings("RedundantIfStatement")
  public boolean lazyLoadValues() {
    if (!super.lazyLoadValues())
      return false;

    if
    (
        ((BundleImpl) DnqUtils.getPersistentClassInstance(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field), "Bundle"))
            .isLazyLoadElementsForDraft(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).getBundle(field))
    )
      return false;

    return true;
  }

  public Iterable<T> getValue() {
    return (Iterable<T>) getFieldValue();
  }

  /**
   * An empty value is stored as null. Otherwise the write happens only if some current element is
   * missing from the new set or the sizes differ. Example: current {a,b} and new {a,b} skips the
   * write; new {a} has a different size; new {a,c} leaves b behind, so both of those write.
   */
  public void setValue(Iterable<T> value) {
    Iterable<Entity> valueSeq = (Iterable<Entity>) value;
    if (QueryOperations.isEmpty(valueSeq)) {
      setFieldValue(null);
    } else {
      Iterable<Entity> fieldValueSeq = (Iterable<Entity>) getFieldValue();
      if (!(QueryOperations.isEmpty(QueryOperations.exclude(fieldValueSeq, valueSeq))) || QueryOperations.getSize(valueSeq) != QueryOperations.getSize(fieldValueSeq)) {
        setFieldValue(value);
      }
    }
  }

  /**
   * Returns the stored value with no conversion.
   */
  public Iterable<Entity> getFakeValue() {
    return (Iterable<Entity>) getFieldValue();
  }

  /**
   * Goes through setValue, so the same skip on unchanged values applies.
   */
  public void setFakeValue(Iterable<Entity> value) {
    setValue((Iterable<T>) value);
  }
}
