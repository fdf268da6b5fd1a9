/*
 * A completion suggestion built on SuggestItemImpl that adds a SuggestionType and an optional
 * category name. The constructors fill the inherited option, description and range fields, and
 * getSuggestionType reports the numeric code of the type.
 */
package jetbrains.charisma.smartui.suggest;

import jetbrains.mps.parser.runtime.base.SuggestItemImpl;

import org.jetbrains.annotations.Nullable;

public class Suggestion extends SuggestItemImpl {
  public static final int OPTIONS_LIMIT = 15;

  /**
   * Stays CATEGORY_VALUE unless a constructor or setType changes it.
   */
  private SuggestionType type = SuggestionType.CATEGORY_VALUE;
  private String categoryName = null;

  /**
   * Copies each field through its getter, so reading the category name may compute and cache it on
   * the source.
   */
  public Suggestion(Suggestion copy) {
    setOption(copy.getOption());
    setDescription(copy.getDescription());
    setCompletionStart(copy.getCompletionStart());
    setCompletionEnd(copy.getCompletionEnd());
    setMatchingStart(copy.getMatchingStart());
    setMatchingEnd(copy.getMatchingEnd());
    setHtmlDescription(copy.isHtmlDescription());
    setType(copy.getType());
    setComplete(copy.isComplete());
    setCategoryName(copy.getCategoryName());
  }

  public Suggestion(String option, String description) {
    setOption(option);
    setDescription(description);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd, int matchingStart, int matchingEnd, SuggestionType type) {
    this(option, description);
    setCompletionStart(completionStart);
    setCompletionEnd(completionEnd);
    setMatchingStart(matchingStart);
    setMatchingEnd(matchingEnd);
    // The match is complete only when it covers the whole option. For option "open", a range of
    // 0..4 is complete and 0..2 is not.
    setComplete(matchingStart == 0 && matchingEnd == option.length());
    setType(type);
  }

  public Suggestion(String option, String description, int completionStart, int completionEnd, int matchingStart, int matchingEnd, SuggestionType type, String categoryName) {
    this(option, description, completionStart, completionEnd, matchingStart, matchingEnd, type);
    setCategoryName(categoryName);
  }

  /**
   * The range 0..0 makes the suggestion complete only when the option is empty, and the
   * description is marked as HTML.
   */
  public Suggestion(String option, String description, int completionStart, int completionEnd, SuggestionType type) {
    this(option, description, completionStart, completionEnd, 0, 0, type);
    setHtmlDescription(true);
  }

  public void setType(SuggestionType type) {
    this.type = type;
  }

  public SuggestionType getType() {
    return type;
  }

  @Override
  public int getSuggestionType() {
    return type.type;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getType()).append(": ").append(super.toString());
    return builder.toString();
  }

  /**
   * Computes the name on first read and caches it. The base hook returns null, so without
   * setCategoryName it recomputes on every call and still returns null.
   */
  @Nullable
  public String getCategoryName() {
    if (categoryName == null) {
      categoryName = calculateCategoryName();
    }
    return categoryName;
  }

  /**
   * Subclasses can override this to supply a category name.
   */
  public String calculateCategoryName() {
    return null;
  }

  public void setCategoryName(final String name) {
    categoryName = name;
  }

  /**
   * Returns the text after the last space: "foo ba" gives "ba", and a query with no space comes
   * back whole.
   */
  private static String getPrefix(String query) {
    int i = query.lastIndexOf(' ');
    return query.substring(i + 1);
  }
}
