/*
 * Filters prefix-tree field nodes down to those whose alias is a filter alias. In suggestion mode
 * it also rejects the context-folder field. One shared instance exists per mode, handed out by
 * get.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class FilterCategoryPredicate implements IPredicate<BaseFieldNode> {

  /**
   * The constructor is private, so these two instances are the only ones and get picks between
   * them.
   */
  private static FilterCategoryPredicate parseInstance = new FilterCategoryPredicate(false);
  private static FilterCategoryPredicate suggestInstance = new FilterCategoryPredicate(true);

  private boolean suggest;

  private FilterCategoryPredicate(boolean suggest) {
    this.suggest = suggest;
  }

  public boolean matches(BaseFieldNode value) {
    if (!value.getFieldAlias().isFilter()) return false;
    if (suggest) {
      // Compared by identity with the predefined constant.
      if (value.getField() == PredefinedField.CONTEXT_FOLDER) return false;
    }
    return true;
  }

  public static IPredicate<BaseFieldNode> get(boolean suggest) {
    return suggest ? suggestInstance : parseInstance;
  }
}
