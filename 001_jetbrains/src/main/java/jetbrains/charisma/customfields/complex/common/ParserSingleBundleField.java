/*
 * Parses and evaluates queries on a bundle custom field that holds at most one value per issue.
 * Each operation reads or writes that single value through the inherited field type's `getValue`,
 * `setValue` and `filterIssues`. Range matching takes the (bundle, low, high) triple from
 * `getRange` and tests the one value against it. `sort` orders issues by the ordinal of the linked
 * value. `getUsedValues` lists an empty-value keyword for each readable project with unset issues,
 * followed by the values in use.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserSingleBundleField<T extends Entity> extends ParserBundleField {
  public ParserSingleBundleField(Entity customFieldPrototype, BundleCustomFieldType customFieldType) {
    super(customFieldPrototype, customFieldType);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof BundleCustomFieldValue) {
      T field = (T) ((BundleCustomFieldValue) filterField).getFieldValue();
      // Unlike the multi-value variant, the value is passed directly rather than wrapped in a set,
      // and all issues are searched.
      return this.getCustomFieldType().filterIssues(QueryOperations.queryGetAll("Issue"), this.getCustomFieldPrototype(), field);
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof BundleCustomFieldValue) {
      Entity field = (Entity) ((BundleCustomFieldValue) filterField).getFieldValue();
      // The issue's current value for this prototype is cast to `Field` and compared by entity
      // identity with the requested value.
      Entity value = DnqUtils.cast(this.getCustomFieldType().getValue(issue, this.getCustomFieldPrototype()), "Field");
      return EntityOperations.equals(value, field);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Boolean setIssueValue(Entity issue, IFieldValue filterValue, Context context, Entity me) {
    if (filterValue instanceof BundleCustomFieldValue) {
      Entity value = (Entity) ((BundleCustomFieldValue) filterValue).getFieldValue();
      // The issue's value for this prototype is set to the given entity, and true tells the caller
      // the value was handled here.
      this.getCustomFieldType().setValue(issue, this.getCustomFieldPrototype(), value);
      return true;
    }
    return super.setIssueValue(issue, filterValue, context, me);
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    // When the bounds do not form a range, or the issue has no value, the method ends with null.
    Tuples._3<Entity, Integer, Integer> range = getRange(leftBound, rightBound);
    if (range != null) {
      Entity value = DnqUtils.cast(this.getCustomFieldType().getValue(issue, this.getCustomFieldPrototype()), "Field");
      if (!(EntityOperations.equals(value, null))) {
        // A null bundle in the triple matches any bundle.
        boolean matchesBundle = EntityOperations.equals((Entity) range._0(), null) || EntityOperations.equals(AssociationSemantics.getToOne(value, "bundle"), range._0());
        // The lower bound is inclusive: a value with ordinal 2 matches a range starting at 2.
        boolean matchesLeft = range._1() == null || (((Integer) range._1()).intValue() <= ((Integer) PrimitiveAssociationSemantics.get(value, "ordinal", Integer.class, null)).intValue());
        // The upper bound is inclusive too: a value with ordinal 5 matches a range ending at 5.
        boolean matchesRight = range._2() == null || (((Integer) PrimitiveAssociationSemantics.get(value, "ordinal", Integer.class, null)).intValue() <= ((Integer) range._2()).intValue());
        // With range (B, 2, 5), a value of ordinal 4 in bundle B gives true, while ordinal 6 or
        // any value from another bundle gives false.
        return matchesBundle && matchesLeft && matchesRight;
      }
    }
    return null;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    super.sort(issues, ascDirection);
    // A null direction is treated as ascending.
    boolean ascDirection_ = (ascDirection != null ? (boolean) ascDirection : true);
    // The prototype's id serves as the issue's link name for this field.
    String propName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(this.getCustomFieldPrototype());
    String entityType = "Issue";
    // The entity type at the other end of that link is read from model metadata so that the sort
    // can reach its `ordinal` property.
    String linkEntityType = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData("Issue").getAssociationEndMetaData(propName).getOppositeEntityMetaData().getType();
    // Issues are ordered by the ordinal of the value they link to, in the chosen direction.
    return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, linkEntityType, "ordinal", propName, ascDirection_));
  }

  @Override
  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity meUser) {
    // Passing null selects the issues whose value for this field is unset.
    Iterable<Entity> emptyValueIssues = this.getCustomFieldType().filterIssues(issues, this.getCustomFieldPrototype(), null);
    // Each project with at least one unset issue appears once here.
    Iterable<Entity> emptyValueProjects = QueryOperations.selectDistinct(emptyValueIssues, "project");

    List<IFieldValue> emptyFields = ListSequence.fromList(new ArrayList<IFieldValue>());
    for (Entity project : Sequence.fromIterable(emptyValueProjects)) {
      // Looks up this prototype's project custom field in the project; projects where it is
      // missing or unreadable get no empty-value keyword.
      Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.getCustomFieldPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, this.getCustomFieldPrototype());
      if (!EntityOperations.equals(pcf, null) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).isReadAccessible(pcf)) {
        ListSequence.fromList(emptyFields).addElement(EmptyCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), pcf));
      }
    }

    // Unset issues are excluded so that the value selection sees only issues that have a value.
    issues = QueryOperations.exclude(issues, emptyValueIssues);
    Iterable<Entity> values = this.getCustomFieldType().selectValues(issues, this.getCustomFieldPrototype());

    // Bundle order (`ordinal`) is used only when one project is in scope; otherwise values from
    // several bundles are sorted by name.
    if (!EntityOperations.equals(singleProject, null)) {
      values = QueryOperations.query(values, "Field", new SortByProperty(null, "ordinal", true));
    } else {
      values = QueryOperations.query(values, "Field", new SortByProperty(null, "name", true));
    }

    Iterable<IFieldValue> nonEmptyFields = Sequence.fromIterable(values).select(new ISelector<Entity, IFieldValue>() {
      @Override
      public IFieldValue select(Entity it) {
        // Each distinct value becomes a keyword looked up in the prefix trees under this field's
        // key.
        return BundleCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), it, getKey());
      }
    });
    // The returned list puts the empty-value keywords before the value keywords.
    return ListSequence.fromList(emptyFields).concat(Sequence.fromIterable(nonEmptyFields));
  }

  @Override
  public IFieldValue findKeyWord(Object it, DateGrouping grouping) {
    // The object is cast to `Field` and then resolved to its keyword under this field's key.
    return BundleCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), DnqUtils.cast(it, "Field"), this.getKey());
  }
}
