/*
 * Adapts a multi-valued user-group custom field to the query parser's keyword handling, fetching
 * the "multiGroupFieldType" bean from the service locator at each use. Only GroupFieldValue inputs
 * are handled here. For those it checks visibility, filters issues, matches a single issue, and
 * sorts by group name; every other value kind goes to the superclass. getUsedValues builds
 * suggestions in two passes: first one empty-value keyword per qualifying project, then keywords
 * for the group values found on the remaining issues, ordered by name.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.DateGrouping;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserMultiGroupField extends CategorizedCustomField {

  public ParserMultiGroupField(Entity field) {
    super(field);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    // Returns the same group prefix-tree keys as the single-group parser, so both resolve keywords
    // against the same trees.
    return SingleGroupFieldType.GROUP_TREES;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return ((MultiGroupFieldType) ServiceLocator.getBean("multiGroupFieldType"));
  }

  @Override
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    if (value instanceof GroupFieldValue) {
      // A group is accepted only when the context can see it; activity and projects are not
      // consulted in this branch.
      return context.isVisibleGroup(((GroupFieldValue) value).getFieldValue());
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof GroupFieldValue) {
      Entity userGroup = ((GroupFieldValue) filterField).getFieldValue();
      // Starts from every Issue in the store rather than a caller-supplied set, then narrows it
      // through the field type by prototype and group.
      return ((MultiGroupFieldType) ServiceLocator.getBean("multiGroupFieldType"))
        .filterIssues(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), userGroup);
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public boolean isMultivalue() {
    return true;
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof GroupFieldValue) {
      Entity userGroup = ((GroupFieldValue) filterField).getFieldValue();
      // The field's value on an issue is a collection here, so membership decides the match rather
      // than equality.
      return (Boolean) QueryOperations.contains(((MultiGroupFieldType) ServiceLocator.getBean("multiGroupFieldType"))
        .getValue(issue, getCustomFieldPrototype()), userGroup);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction falls back to ascending.
    final boolean direction = ascDirection != null ? ascDirection : true;

    // The prototype's id is the issue link name that SortByLinkProperty follows to the UserGroup,
    // whose name property is the sort key.
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype());

    return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "UserGroup", "name", propertyName, direction));
  }

  @Override
  protected boolean supportVisualFiltering() {
    return true;
  }

  @Override
  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity meUser) {
    // Filtering by a null group, cast to the UserGroup type, selects the issues reported below as
    // empty-valued.
    Iterable<Entity> emptyValueIssues = ((MultiGroupFieldType) ServiceLocator.getBean("multiGroupFieldType"))
      .filterIssues(issues, getCustomFieldPrototype(), (Entity) DnqUtils.cast(null, "UserGroup"));
    Iterable<Entity> emptyValueProjects = QueryOperations.selectDistinct(emptyValueIssues, "project");

    List<IFieldValue> emptyFields = ListSequence.fromList(new ArrayList<IFieldValue>());
    // A project adds an empty-value keyword only if it has a project-level field that is
    // read-accessible; other projects are skipped without error.
    for (Entity project : Sequence.fromIterable(emptyValueProjects)) {
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, getCustomFieldPrototype());
      if (!(EntityOperations.equals(projectCustomField, null)) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).isReadAccessible(projectCustomField)) {
        ListSequence.fromList(emptyFields).addElement(EmptyCustomFieldValue.findKeyWord((PrefixTrees) ((PrefixTrees) ServiceLocator.getBean("prefixTrees")), projectCustomField));
      }
    }

    // The empty-valued issues are removed first, so group values are collected only from the rest.
    issues = QueryOperations.exclude(issues, emptyValueIssues);
    Iterable<Entity> values = ((MultiGroupFieldType) ServiceLocator.getBean("multiGroupFieldType"))
      .selectValues(issues, getCustomFieldPrototype());

    // Always ascending by name, independent of any sort direction chosen elsewhere.
    values = QueryOperations.query(values, "UserGroup", new SortByProperty(null, "name", true));
    Iterable<IFieldValue> nonEmptyFields = Sequence.fromIterable(values).select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        return GroupFieldValue.findKeyWord(((PrefixTrees) ServiceLocator.getBean("prefixTrees")), it);
      }
    });

    // Empty keywords come first, then groups. For example, projects A and B with empty issues plus
    // groups "dev" and "qa" give [empty(A), empty(B), dev, qa].
    return ListSequence.fromList(emptyFields).concat(Sequence.fromIterable(nonEmptyFields));
  }

  @Override
  public IFieldValue findKeyWord(Object it, DateGrouping grouping) {
    // The raw value is cast to UserGroup before lookup; the grouping argument is ignored.
    return GroupFieldValue.findKeyWord(((PrefixTrees) ServiceLocator.getBean("prefixTrees")), (Entity) DnqUtils.cast(it, "UserGroup"));
  }
}
