/*
 * Connects a multi-valued enumeration custom field to the issue query parser. It reports itself as
 * multivalue, shares the enum tree keys of EnumFieldFilterCreator, and delegates value lookup and
 * filtering to the "multiEnumFieldType" bean, looked up anew on each call. Only
 * EnumFieldFilterCreator filters are understood: any other filter makes filter return null and
 * matchesIssue return false.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.ParserCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserMultiEnumField extends ParserCustomField {
  public ParserMultiEnumField(Entity customFieldPrototype) {
    super(customFieldPrototype, true, true, true, true);
  }

  public boolean isMultivalue() {
    return true;
  }

  public Iterable<String> getTreeKeys() {
    return EnumFieldFilterCreator.CUSTOM_ENUM_TREES;
  }

  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof EnumFieldFilterCreator) {
      Entity enumField = ((EnumFieldFilterCreator) filterField).getFilterValue();
      // Hands the bean a query over every Issue entity, together with this prototype and the
      // wanted enum value, and returns whatever iterable the bean narrows it to.
      return ((MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType")).filterIssues(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()), getCustomFieldPrototype(), enumField);
    }
    return null;
  }

  public boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof EnumFieldFilterCreator) {
      Entity enumField = ((EnumFieldFilterCreator) filterField).getFilterValue();
      // An issue matches when the collection of values it holds for this prototype contains the
      // filter's enum value.
      return QueryOperations.contains(((MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType")).getValue(issue, getCustomFieldPrototype()), enumField);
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
        // Only the first value in the issue's collection supplies the ordinal. For an issue
        // holding values with ordinals 3 then 1, the issue sorts as 3.
        return (Integer) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(((MultiEnumFieldType) ServiceLocator.getBean("multiEnumFieldType")).getValue(it, getCustomFieldPrototype())), "ordinal", Integer.class, null);
      }
    }), ascDirection);
  }
}
