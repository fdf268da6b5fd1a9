/*
 * SuggestItem that carries only a description. The option, prefix and suffix are null, while the
 * suggestion type, every offset and the caret position are 0. It is never complete and never has
 * an HTML description, so code that reads it gets only the description text.
 */
package jetbrains.mps.parser.runtime.base;

public class SuggestItemSeparator implements SuggestItem {
  private String description;

  public SuggestItemSeparator(String description) {
    this.description = description;
  }

  public String getOption() {
    return null;
  }

  public String getDescription() {
    return description;
  }

  public boolean isHtmlDescription() {
    return false;
  }

  public boolean isComplete() {
    return false;
  }

  public int getSuggestionType() {
    return 0;
  }

  public int getCompletionStart() {
    return 0;
  }

  public int getCompletionEnd() {
    return 0;
  }

  public int getMatchingStart() {
    return 0;
  }

  public int getMatchingEnd() {
    return 0;
  }

  public String getPrefix() {
    return null;
  }

  public String getSuffix() {
    return null;
  }

  public int getCaretPosition() {
    return 0;
  }
}
