/*
 * Supplies a keyword value that selects every issue, bound to the CUSTOM predefined field. It
 * offers itself as a completion suggestion, accepts only the CUSTOM field, and answers filter and
 * matchesIssue only for that group. For any other group it returns null. It carries no field value
 * and no range end.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.filter.IssueFieldsFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class AllIssuesSpecialValue implements IFieldValue<Object>, PredefinedFieldValue {
  private String name;
  private String description;

  /**
   * With only a name, that name doubles as the description.
   */
  public AllIssuesSpecialValue(String name) {
    this(name, name);
  }

  public AllIssuesSpecialValue(String name, String description) {
    this.name = name;
    this.description = description;
  }

  /**
   * The highlighted span covers the whole typed text, from offset 0 to matching.length(), and is
   * tagged as a category value.
   */
  public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
    return new Suggestion(
      name,
      description,
      completionStart, completionEnd, 0, matching.length(), SuggestionType.CATEGORY_VALUE);
  }

  public boolean matchesContext(Context context) {
    return true;
  }

  /**
   * Adds no entry to the fields filter. Selection for this value happens only through filter and
   * matchesIssue.
   */
  public void addToIssuesPropertiesFilter(FieldNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<IFieldValue<Object>> keyWordProviderNode, IssueFieldsFilter f) {
  }

  public BaseField getAloneField() {
    return PredefinedField.CUSTOM;
  }

  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    return isSameField(field, PredefinedField.CUSTOM);
  }

  /**
   * For the CUSTOM group this queries all Issue entities. Any other group returns null.
   */
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    if (isSameFilterGroup(filterGroup, PredefinedField.CUSTOM)) {
      return QueryOperations.queryGetAll("Issue");
    }
    return null;
  }

  /**
   * Every issue matches under CUSTOM. Any other group yields null rather than false.
   */
  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    if (isSameFilterGroupForMatch(filterGroup, PredefinedField.CUSTOM)) {
      return true;
    }
    return null;
  }

  public Object getFieldValue() {
    return null;
  }

  public String getName() {
    return this.name;
  }

  public String getRangeEndName() {
    return null;
  }

  /**
   * Null-safe equality: a null left side equals only null.
   */
  private static boolean isSameField(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean isSameFilterGroup(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean isSameFilterGroupForMatch(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
