/*
 * Field value that represents a project, or with a null project any project, when predicates test
 * issue-id prefix-tree entries. Real work is done only in acceptsPredefinedField. The other
 * members return null or true, or throw, so this value produces no filter, name, suggestion or
 * issue match itself.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.filter.IssueFieldsFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class IssueIdProjectMatcher implements IFieldValue, PredefinedFieldValue {
  /**
   * Null means no particular project; IssueNumberPrefixIterable builds the matcher that way.
   */
  private Entity project;

  public IssueIdProjectMatcher(Entity project) {
    this.project = project;
  }

  public Entity getProject() {
    return project;
  }

  public BaseField getAloneField() {
    return PredefinedField.ISSUE;
  }

  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    // The field must be one of BaseIssueIdFieldValue.ACCEPTABLE_FIELDS, and then any of three
    // cases passes: the project is null, no projects are given, or the given projects include this
    // one. For example, a matcher for project A fails when the projects are exactly [B].
    return Sequence.fromIterable(BaseIssueIdFieldValue.ACCEPTABLE_FIELDS).contains(field) && (EntityOperations.equals(project, null) || QueryOperations.isEmpty(projects) || QueryOperations.contains(projects, project));
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    return null;
  }

  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    return null;
  }

  public boolean matchesContext(Context contexts) {
    // Accepts every context.
    return true;
  }

  public void addToIssuesPropertiesFilter(FieldNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory keyWordProviderNode, IssueFieldsFilter filter) {
    // Throws on every call, so it must never be added to a filter.
    throw new UnsupportedOperationException();
  }

  public String getName() {
    return null;
  }

  public String getRangeEndName() {
    return null;
  }

  public Object getFieldValue() {
    return null;
  }

  public Suggestion getSuggestion(Context context, String query, int start, int end) {
    return null;
  }
}
