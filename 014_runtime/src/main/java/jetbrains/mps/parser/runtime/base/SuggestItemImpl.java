/*
 * Mutable SuggestItem filled in through setters, as BaseParser does when it builds candidates and
 * later widens their completion ranges. Offsets and the suggestion type default to 0, and
 * caretPosition defaults to -1, which means the caret is computed from the other fields rather
 * than set.
 */
package jetbrains.mps.parser.runtime.base;

public class SuggestItemImpl implements SuggestItem {
  private String option;
  private String description;
  private boolean htmlDescription;
  /**
   * Alternate description that setMultiValue copies into description; it has no effect until that
   * call and is ignored if it is null.
   */
  private String multiValueDescription;
  private int suggestType;
  private int completionStart;
  private int completionEnd;
  private int matchingStart;
  private int matchingEnd;
  private String prefix;
  private String suffix;
  /**
   * -1 marks "not set"; getCaretPosition checks for it.
   */
  private int caretPosition = -1;
  private boolean complete = false;

  public String getOption() {
    return option;
  }

  public void setOption(String value) {
    this.option = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    this.description = value;
  }

  public void setMultiValueDescription(String value) {
    this.multiValueDescription = value;
  }

  public void setMultiValue() {
    if (multiValueDescription != null) {
      description = multiValueDescription;
    }
  }

  public boolean isHtmlDescription() {
    return htmlDescription;
  }

  public void setHtmlDescription(boolean value) {
    this.htmlDescription = value;
  }

  public int getSuggestionType() {
    return suggestType;
  }

  public int getCompletionStart() {
    return completionStart;
  }

  public void setCompletionStart(int value) {
    this.completionStart = value;
  }

  public int getCompletionEnd() {
    return completionEnd;
  }

  public void setCompletionEnd(int value) {
    this.completionEnd = value;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public void setMatchingStart(int value) {
    this.matchingStart = value;
  }

  public int getMatchingEnd() {
    return matchingEnd;
  }

  public void setMatchingEnd(int value) {
    this.matchingEnd = value;
  }

  public String getPrefix() {
    return this.prefix;
  }

  public void setPrefix(String value) {
    this.prefix = value;
  }

  public String getSuffix() {
    return this.suffix;
  }

  public void setSuffix(String value) {
    this.suffix = value;
  }

  /**
   * Without an explicit caret, places it after the inserted text. Example: completionStart 4, no
   * prefix, option "select" and suffix " " give 4 + 0 + 6 + 1 = 11. option must be non-null here.
   */
  public int getCaretPosition() {
    if (caretPosition != -1)
      return caretPosition;

    return this.completionStart + (isNotEmpty(prefix) ? prefix.length() : 0) + option.length() + (isNotEmptyAlt(suffix) ? suffix.length() : 0);
  }

  public void setCaretPosition(int value) {
    this.caretPosition = value;
  }

  /**
   * Formats the prefix, the quoted option, the suffix, then the quoted description and the
   * completion range; an item without prefix or suffix prints as "select" - "keyword"[4:7].
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (isNotEmptyPrefix(prefix))
      builder.append(prefix);

    builder.append("\"").append(getOption()).append("\"");

    if (isNotEmptySuffix(suffix))
      builder.append(suffix);

    builder.append(" - \"").append(getDescription()).append("\"").append("[").append(getCompletionStart()).append(":").append(getCompletionEnd()).append("]");

    return builder.toString();
  }

  public boolean isComplete() {
    return complete;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  /**
   * The four empty-checks behave the same way: each is true only for a non-null string of length
   * at least one.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyAlt(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptyPrefix(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmptySuffix(String str) {
    return str != null && str.length() > 0;
  }

}
