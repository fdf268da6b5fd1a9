/*
 * Adapts a single-valued user-group custom field to the query parser's keyword handling, fetching
 * the "singleGroupFieldType" bean from the service locator at each use. GroupFieldValue inputs are
 * handled here through visibility checks, issue filtering, equality matching and sorting by group
 * name; other value kinds fall through to the superclass. getUsedValues returns one empty-value
 * keyword per qualifying project, followed by keywords for the groups used on the other issues,
 * ordered by name.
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

public class ParserSingleGroupField extends CategorizedCustomField {

  public ParserSingleGroupField(Entity field) {
    super(field);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    // Shares its tree keys with the multi-group parser.
    return SingleGroupFieldType.GROUP_TREES;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return ((SingleGroupFieldType) ServiceLocator.getBean("singleGroupFieldType"));
  }

  @Override
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    if (value instanceof GroupFieldValue) {
      // Only groups visible in the context are accepted; activity and projects play no part in
      // this branch.
      return context.isVisibleGroup(((GroupFieldValue) value).getFieldValue());
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof GroupFieldValue) {
      Entity userGroup = ((GroupFieldValue) filterField).getFieldValue();
      // Searches all Issue entities, not a passed-in set, narrowed by prototype and group through
      // the field type.
      return ((SingleGroupFieldType) ServiceLocator.getBean("singleGroupFieldType"))
        .filterIssues(QueryOperations.queryGetAll("Issue"), getCustomFieldPrototype(), userGroup);
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    if (filterField instanceof GroupFieldValue) {
      Entity userGroup = ((GroupFieldValue) filterField).getFieldValue();
      // The field holds at most one group per issue, so entity equality decides the match;
      // EntityOperations.equals compares the persistent entities.
      return EntityOperations.equals(((SingleGroupFieldType) ServiceLocator.getBean("singleGroupFieldType"))
        .getValue(issue, getCustomFieldPrototype()), userGroup);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // A null direction means ascending.
    final boolean direction = ascDirection != null ? ascDirection : true;

    // The prototype id names the issue-to-UserGroup link that the sort follows before ordering by
    // the group's name property.
    String propertyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getId(getCustomFieldPrototype());

    return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "UserGroup", "name", propertyName, direction));
  }

  @Override
  protected boolean supportVisualFiltering() {
    return true;
  }

  @Override
  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity meUser) {
    // A plain null group is passed here, without the UserGroup cast used by the multi-group
    // variant, to select issues counted as empty-valued.
    Iterable<Entity> emptyValueIssues = ((SingleGroupFieldType) ServiceLocator.getBean("singleGroupFieldType"))
      .filterIssues(issues, getCustomFieldPrototype(), null);
    Iterable<Entity> emptyValueProjects = QueryOperations.selectDistinct(emptyValueIssues, "project");

    List<IFieldValue> emptyFields = ListSequence.fromList(new ArrayList<IFieldValue>());
    // Each project owning such issues yields an empty keyword only when its project-level field
    // exists and is read-accessible.
    for (Entity project : Sequence.fromIterable(emptyValueProjects)) {
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, getCustomFieldPrototype());
      if (!(EntityOperations.equals(projectCustomField, null)) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).isReadAccessible(projectCustomField)) {
        ListSequence.fromList(emptyFields).addElement(EmptyCustomFieldValue.findKeyWord((PrefixTrees) ((PrefixTrees) ServiceLocator.getBean("prefixTrees")), projectCustomField));
      }
    }

    // Excluding empty-valued issues keeps selectValues working only on issues outside that set.
    issues = QueryOperations.exclude(issues, emptyValueIssues);
    Iterable<Entity> values = ((SingleGroupFieldType) ServiceLocator.getBean("singleGroupFieldType"))
      .selectValues(issues, getCustomFieldPrototype());

    // Group names are always sorted ascending here.
    values = QueryOperations.query(values, "UserGroup", new SortByProperty(null, "name", true));
    Iterable<IFieldValue> nonEmptyFields = Sequence.fromIterable(values).select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        return GroupFieldValue.findKeyWord(((PrefixTrees) ServiceLocator.getBean("prefixTrees")), it);
      }
    });

    // The result lists empty keywords first and named groups after them, e.g. [empty(P1),
    // "admins", "testers"].
    return ListSequence.fromList(emptyFields).concat(Sequence.fromIterable(nonEmptyFields));
  }

  @Override
  public IFieldValue findKeyWord(Object it, DateGrouping grouping) {
    // Casts the raw value to UserGroup and resolves it through the prefix trees; the date grouping
    // plays no part.
    return GroupFieldValue.findKeyWord(((PrefixTrees) ServiceLocator.getBean("prefixTrees")), (Entity) DnqUtils.cast(it, "UserGroup"));
  }
}
