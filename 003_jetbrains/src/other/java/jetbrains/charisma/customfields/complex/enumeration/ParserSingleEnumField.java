/*
 * Connects a single-valued enumeration custom field to the issue query parser. It shares the enum
 * tree keys of EnumFieldFilterCreator and delegates value lookup and filtering to the
 * "singleEnumFieldType" bean, looked up anew on each call. Only EnumFieldFilterCreator filters are
 * understood: others make filter return null and matchesIssue return false.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.ParserCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserSingleEnumField extends ParserCustomField {
  public ParserSingleEnumField(Entity customFieldPrototype) {
    super(customFieldPrototype, true, true, true, true);
  }

  public Iterable<String> getTreeKeys() {
    return EnumFieldFilterCreator.CUSTOM_ENUM_TREES;
  }

  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof EnumFieldFilterCreator) {
      Entity enumField = ((EnumFieldFilterCreator) filterField).getFilterValue();
      // Hands the bean a query over every Issue entity, together with this prototype and the
      // wanted enum value, and returns the bean's narrowed iterable.
      return ((SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType")).filterIssues(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), getCustomFieldPrototype(), enumField);
    }
    return null;
  }

  public boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof EnumFieldFilterCreator) {
      Entity enumField = ((EnumFieldFilterCreator) filterField).getFilterValue();
      // Matching compares the issue's single value with the filter value through
      // EntityOperations.equals rather than a containment test.
      return EntityOperations.equals(((SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType")).getValue(issue, getCustomFieldPrototype()), enumField);
    }
    return false;
  }

  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction is treated as ascending.
    ascDirection = (null != ascDirection) ? ascDirection : true;
    // The prototype's id names the Issue property that the sort is keyed on.
    String propertyName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
    return SortOperations.sort("EnumField", "ordinal", "Issue", propertyName, issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        // The comparator key is the "ordinal" of the issue's value for this prototype. For
        // example, values with ordinals 0 and 2 place the first issue ahead when ascending.
        return (Integer) PrimitiveAssociationSemantics.get(((SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType")).getValue(it, getCustomFieldPrototype()), "ordinal", Integer.class, null);
      }
    }), ascDirection);
  }
}
