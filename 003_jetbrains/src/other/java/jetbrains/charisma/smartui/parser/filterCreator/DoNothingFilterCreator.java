/*
 * A filter field that puts no limit on issues. Both filter and rangeTo return a query over every
 * Issue entity, matchesIssue accepts any issue, and adding to the legacy properties filter has no
 * effect. It offers its name and description as a category-value suggestion. installKeyWords
 * registers one instance, named "issues", under the "CUSTOM" key with the word "issue".
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

public class DoNothingFilterCreator implements IssueFilterField<Object> {
  private String name;
  private String description;

  public DoNothingFilterCreator(String name) {
    // With only a name, the name is also used as the description.
    this(name, name);
  }

  public DoNothingFilterCreator(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public Suggestion getSuggestion(String matching, int completionStart, int completionEnd) {
    // The suggestion covers the whole matched text, from 0 to matching.length(), so matching must
    // be non-null.
    return new Suggestion(name, description, completionStart, completionEnd, 0, matching.length(), SuggestionType.CATEGORY_VALUE);
  }

  public boolean matchesContext(Context context) {
    return true;
  }

  public void addToIssuesPropertiesFilter(CategoryNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<LegacyFilterField<Object>> keyWordProviderNode, IssuePropertiesFilter f) {
    // do nothing
  }

  public BaseField getFilterGroup(BaseField category) {
    // With no category given, the filter falls back to the CUSTOM group. Otherwise it stays in the
    // caller's category.
    if (category == null) {
      return PredefinedField.CUSTOM;
    }
    return category;
  }

  public Iterable<Entity> filter(PredefinedField category, Context context, Entity me) {
    return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
  }

  public Iterable<Entity> rangeTo(IFilterField rightBound, PredefinedField category, Context context, Entity me) {
    return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
  }

  public boolean matchesIssue(Entity it, PredefinedField category, Context context, Entity me) {
    return true;
  }

  public boolean isUserDependant() {
    return false;
  }

  public boolean isExpired() {
    return false;
  }

  public Object getFilterValue() {
    // There is no underlying value, so callers get null here.
    return null;
  }

  public String getName() {
    return name;
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    installer.add("CUSTOM", "issue", new DoNothingFilterCreator("issues"), true);
  }
}
