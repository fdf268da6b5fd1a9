package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.suggest.Suggestion;

/**
 * Source of a completion suggestion for the invitation text between start and end.
 */
public interface Suggestable {
  Suggestion getSuggestion(String invitation, int start, int end);
}
