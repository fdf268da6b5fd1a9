/*
 * Parses and evaluates queries on a bundle custom field that can hold several values per issue.
 * Filtering, matching and setting all go through the inherited field type's collection methods:
 * `filter` queries issues whose value set contains the given value, `matchesIssue` tests
 * membership, and `setIssueValue` writes a one-element sequence. Range checks reuse `getRange` and
 * succeed when any one of the issue's values lies in the range. `sort` orders issues by the
 * ordinal of the linked value. `getUsedValues` builds the suggestion list: one empty-value keyword
 * for each readable project with unset issues, followed by the values actually used.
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

public class ParserMultiBundleField<T extends Entity> extends ParserBundleField {
  public ParserMultiBundleField(Entity customFieldPrototype, BundleCustomFieldType customFieldType) {
    super(customFieldPrototype, customFieldType);
  }

  @Override
  public boolean isMultivalue() {
    // Reports to callers that this field may hold more than one value per issue.
    return true;
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof BundleCustomFieldValue) {
      T field = (T) ((BundleCustomFieldValue) filterField).getFieldValue();
      // Runs over every issue, and the single requested value is wrapped in a one-element set
      // because the field type filters by a collection of values.
      return this.getCustomFieldType().filterIssues(QueryOperations.queryGetAll("Issue"), this.getCustomFieldPrototype(), QueryOperations.singleton(field));
    }
    return super.filter(filterField, context, me);
  }


  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof BundleCustomFieldValue) {
      Entity field = (Entity) ((BundleCustomFieldValue) filterField).getFieldValue();
      // True when the requested value is one of the issue's values for this prototype, whatever
      // the other values are.
      return Sequence.fromIterable(this.getCustomFieldType().getValues(issue, this.getCustomFieldPrototype())).contains(field);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Boolean setIssueValue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof BundleCustomFieldValue) {
      Entity field = (Entity) ((BundleCustomFieldValue) filterField).getFieldValue();
      // The value is handed over as a one-element sequence, and true reports that the value was
      // handled here.
      this.getCustomFieldType().setValues(issue, this.getCustomFieldPrototype(), Sequence.singleton(field));
      return true;
    }
    return super.setIssueValue(issue, filterField, context, me);
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    // When the bounds form no range, the method skips to the end and returns null.
    Tuples._3<Entity, Integer, Integer> range = getRange(leftBound, rightBound);
    if (range != null) {
      Iterable<Entity> values = this.getCustomFieldType().getValues(issue, this.getCustomFieldPrototype());
      // One value in range is enough: with range (B, 2, 5) and values of ordinal 1 and 4 in bundle
      // B, the second value returns true.
      for (Entity field : Sequence.fromIterable(values)) {
        // Null entries in the value list are skipped.
        if (!(EntityOperations.equals(field, null))) {
          // A null bundle or a null ordinal bound counts as unbounded for that part.
          boolean matchesBundle = EntityOperations.equals((Entity) range._0(), null) || EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), range._0());
          boolean matchesLeft = range._1() == null || (((Integer) range._1()).intValue() <= ((Integer) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null)).intValue());
          boolean matchesRight = range._2() == null || (((Integer) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null)).intValue() <= ((Integer) range._2()).intValue());
          if (matchesBundle && matchesLeft && matchesRight) {
            return true;
          }
        }
      }
    }
    // When no value matched, the result is null rather than false.
    return null;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    super.sort(issues, ascDirection);
    // A null direction sorts ascending.
    boolean ascDirection_ = (ascDirection != null ? (boolean) ascDirection : true);
    // The prototype's id is the name of the issue link that holds this field's values.
    String propName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(this.getCustomFieldPrototype());
    String entityType = "Issue";
    // Model metadata gives the entity type on the far end of that link, which the sort needs in
    // order to read `ordinal` from the linked entity.
    String linkEntityType = ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).getEntityMetaData("Issue").getAssociationEndMetaData(propName).getOppositeEntityMetaData().getType();
    return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, linkEntityType, "ordinal", propName, ascDirection_));
  }

  @Override
  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity meUser) {
    super.getUsedValues(issues, singleProject, meUser);

    // Passing null selects the issues that have no value for this prototype.
    Iterable<Entity> emptyValueIssues = this.getCustomFieldType().filterIssues(issues, this.getCustomFieldPrototype(), null);
    Iterable<Entity> emptyValueProjects = QueryOperations.selectDistinct(emptyValueIssues, "project");

    List<IFieldValue> emptyFields = ListSequence.fromList(new ArrayList<IFieldValue>());
    for (Entity project : Sequence.fromIterable(emptyValueProjects)) {
      // At most one empty-value keyword is added per project: projects without a project custom
      // field for this prototype, or whose field the user cannot read, are skipped.
      Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.getCustomFieldPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, this.getCustomFieldPrototype());
      if (!EntityOperations.equals(pcf, null) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).isReadAccessible(pcf)) {
        ListSequence.fromList(emptyFields).addElement(EmptyCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), pcf));
      }
    }

    // Issues without a value are removed so that only real values are collected next.
    issues = QueryOperations.exclude(issues, emptyValueIssues);
    Iterable<Entity> values = this.getCustomFieldType().selectValues(issues, this.getCustomFieldPrototype());

    // Within one project the bundle order (`ordinal`) is used; across projects ordinals from
    // different bundles do not compare, so values are ordered by name.
    if (!EntityOperations.equals(singleProject, null)) {
      values = QueryOperations.query(values, "Field", new SortByProperty(null, "ordinal", true));
    } else {
      values = QueryOperations.query(values, "Field", new SortByProperty(null, "name", true));
    }

    Iterable<IFieldValue> nonEmptyFields = Sequence.fromIterable(values).select(new ISelector<Entity, IFieldValue>() {
      @Override
      public IFieldValue select(Entity it) {
        // Each value is looked up as a keyword in the prefix trees under this field's key.
        return BundleCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), it, getKey());
      }
    });
    // Empty-value keywords come first, followed by the sorted values.
    return ListSequence.fromList(emptyFields).concat(Sequence.fromIterable(nonEmptyFields));
  }

  @Override
  public IFieldValue findKeyWord(Object it, DateGrouping grouping) {
    // The raw object is cast to `Field` before the keyword lookup under this field's key.
    return BundleCustomFieldValue.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), DnqUtils.cast(it, "Field"), this.getKey());
  }
}
