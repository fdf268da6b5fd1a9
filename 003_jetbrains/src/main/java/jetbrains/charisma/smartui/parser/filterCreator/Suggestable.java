package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;

/**
 * Source of a completion suggestion for the text typed between start and end, in the given
 * context; getName is the text the suggestion completes to.
 */
public interface Suggestable {
  String getName();

  Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd);
}
