/*
 * Kinds of suggestion, each with the numeric code reported to callers.
 */
package jetbrains.charisma.smartui.suggest;

public enum SuggestionType {
  CATEGORY_NAME(1),
  CATEGORY_VALUE(2),
  ERROR(3),
  COMMAND_TYPE(4);

  public int type;

  SuggestionType(int type) {
    this.type = type;
  }
}
