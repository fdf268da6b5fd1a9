package jetbrains.charisma.smartui.keyword;

import java.util.Comparator;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Root Keyword class.
 * To interact with Keyword, SmartUI should specify real implementation of this class.
 */
public abstract class BaseField {
  protected BaseField() {
  }

  public abstract String getPresentation();

  /**
   * equals and hashCode rely on this id, so two fields with the same presentation are equal
   * whatever their class.
   */
  public String getUniqueId() {
    return getPresentation();
  }

  /**
   * Aliases determine name of field that will be associated with the given field.
   * Collection must contains at least one alias. Some properties may depend on some flags of given alias.
   *
   * @return collection of field aliases
   */
  public abstract Iterable<FieldAlias> getAliases();

  public Iterable<String> getIdsForFieldValue(IFieldValue fieldValue) {
    return Sequence.<String>singleton(this.getUniqueId());
  }

  public abstract Iterable<String> getTreeKeys();

  public Iterable<String> getCommandTreeKeys() {
    return this.getTreeKeys();
  }

  public abstract int getOrdinal();

  public abstract boolean isMultivalue();

  public String getSortName() {
    // The first alias is the fallback when none carries the sort flag. An alias "priority" gives
    // "Priority".
    FieldAlias sortAlias = Sequence.fromIterable(this.getAliases()).first();
    for (FieldAlias alias : this.getAliases()) {
      if (alias.isSort()) {
        sortAlias = alias;
        break;
      }
    }
    return org.apache.commons.lang.StringUtils.capitalize(sortAlias.getAlias());
  }

  protected abstract boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value);

  /**
   * The context is not used by default; a subclass may override this to take it into account.
   */
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    return acceptsFieldValue(activity, projects, value);
  }

  /**
   * Filters issues that contains this field.
   * For custom fields override this method
   * for others leave default implementation
   */
  public Iterable<Entity> filterHasField(Context context, Entity me) {
    // Null means the field does not support this kind of filter.
    return null;
  }

  /**
   * Matchs issues that contains this field.
   * For custom fields override this method
   * for others leave default implementation
   */
  public Boolean matchesHasField(Entity issue, Context context, Entity me) {
    return null;
  }

  public abstract Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me);

  public abstract Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me);

  /**
   * Sets value to given issue.
   * @return true if successful.
   */
  public Boolean setIssueValue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    return false;
  }

  /**
   * Filters issues contains this field within given bounds.
   *
   * @param leftBound  field value for left bound
   * @param rightBound field value for right bound
   * @param context    context instance
   * @param me         user entity
   * @return issues that contain this field and conforms given criteria or null if field doesn't support ranges
   */
  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    return null;
  }

  /**
   * Tests given issue for contains this field within given bounds.
   *
   * @param issue      issue entity that will be validated
   * @param leftBound  field value for left bound
   * @param rightBound field value for right bound
   * @param context    context instance
   * @param me         user entity
   * @return true or false or null if field doesn't support ranges
   */
  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    return null;
  }

  public abstract boolean isVisible(Entity visibility);

  public abstract void setVisible(Entity visibility, boolean visible);

  /**
   * By default the input is returned in its original order.
   */
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    return issues;
  }

  public Iterable<IFieldValue> getValues(Entity issue, Entity meUser, DateGrouping grouping) {
    return (Iterable<IFieldValue>) null;
  }

  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity meUser) {
    return (Iterable<IFieldValue>) null;
  }

  @Override
  public String toString() {
    // Uses only the first alias, upper-cased.
    return Sequence.fromIterable(this.getAliases()).first().getAlias().toUpperCase();
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof BaseField)) {
      return false;
    }
    return this.getUniqueId().equals(((BaseField) object).getUniqueId());
  }

  @Override
  public int hashCode() {
    return this.getUniqueId().hashCode();
  }

  public static Iterable<BaseField> getFeaturedFields(Entity user, final Iterable<Entity> filterProjects, final AliasFlag flag) {
    Iterable<BaseField> predefinded = PredefinedField.getFeaturedFields(flag);
    Iterable<BaseField> custom = CategorizedCustomField.getFeaturedFields(user, filterProjects, flag);
    // Fields whose aliases carry the flag are ordered by that alias, ignoring case.
    return mergeSortedByName(predefinded, custom, flag);

  }

  public static Iterable<BaseField> getOneLinerVisibleFields(Entity user) {
    return Sequence.fromIterable(PredefinedField.getOneLinerVisibleFields()).concat(Sequence.fromIterable(CategorizedCustomField.getOneLineVisibleFields()));
  }

  private static Iterable<BaseField> mergeSortedByName(Iterable<BaseField> seq1, Iterable<BaseField> seq2, final AliasFlag flag) {
    return new MergeIterable<BaseField>(seq1, seq2, new Comparator<BaseField>() {
      @Override
      public int compare(BaseField f1, BaseField f2) {
        // The alias lookup is repeated on every comparison.
        FieldAlias a1 = Sequence.fromIterable(f1.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
          @Override
          public boolean accept(FieldAlias it) {
            return it.is(flag);
          }
        });
        FieldAlias a2 = Sequence.fromIterable(f2.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
          @Override
          public boolean accept(FieldAlias it) {
            return it.is(flag);
          }
        });
        // A field with a flagged alias orders before one without. Two fields without one compare
        // as equal.
        if (a1 != null && a2 != null) {
          return a1.getAlias().compareToIgnoreCase(a2.getAlias());
        } else if (a1 != null) {
          return -1;
        } else if (a2 != null) {
          return 1;
        }
        return 0;
      }
    });
  }

  public static Iterable<BaseField> getAccessibleFilterFields(Entity user) {
    return getAccessibleFilterFields(user, false);
  }

  public static Iterable<BaseField> getAccessibleFilterFields(Entity user, boolean includeNonFilterFields) {
    return Sequence.fromIterable(PredefinedField.getFilterFields()).concat(Sequence.fromIterable(CategorizedCustomField.getAccessibleFilterFields(user, includeNonFilterFields)));
  }

  /**
   * Filters field with value type. If valueType == null, works as getAccessibleFilterFields(user, includeNonFilterFields)
   *
   * @return all accessible filter fields with value type
   */
  public static Iterable<BaseField> getAccessibleFilterFields(Entity user, final String valueType, boolean includeNonFilterFields) {
    // A null or empty value type falls back to all accessible filter fields.
    if (valueType == null || valueType.length() == 0) {
      return BaseField.getAccessibleFilterFields(user, includeNonFilterFields);
    }
    Iterable<BaseField> categorized = Sequence.fromIterable(CategorizedCustomField.getAccessibleFilterFields(user, includeNonFilterFields)).where(new IWhereFilter<BaseField>() {
      public boolean accept(BaseField it) {
        // Fields match when their custom field type's value type equals the requested one; two
        // nulls count as equal.
        return it instanceof CategorizedCustomField && nullSafeEquals(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((CategorizedCustomField) it).getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getType(((CategorizedCustomField) it).getCustomFieldPrototype()).getValueType(), valueType);
      }
    });
    // Only "instant" adds the predefined instant fields, placed ahead of the custom ones. Other
    // types give custom fields only.
    return ("instant".equals(valueType) ? Sequence.fromIterable(PredefinedField.getInstantFields()).concat(Sequence.fromIterable(categorized)) : categorized);
  }

  /**
   * Two nulls are equal; a null is never equal to a non-null value.
   */
  private static boolean nullSafeEquals(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
