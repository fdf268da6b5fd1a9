/*
 * Accepts every value that is not an IFieldValue; a field value passes only if it matches the
 * stored context.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class MatchContextPredicate implements IPredicate {

  private Context context;

  public MatchContextPredicate(Context context) {
    this.context = context;
  }

  public boolean matches(Object value) {
    return !(value instanceof IFieldValue) || ((IFieldValue) value).matchesContext(context);
  }
}
