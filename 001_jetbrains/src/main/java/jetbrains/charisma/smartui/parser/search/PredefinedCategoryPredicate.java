/*
 * Accepts field nodes whose alias carries a given AliasFlag, serving as an IPredicate for
 * prefix-tree lookups.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class PredefinedCategoryPredicate implements IPredicate<BaseFieldNode> {

  private static Map<BaseField, PredefinedCategoryPredicate> predicates = MapSequence.fromMap(new HashMap<BaseField, PredefinedCategoryPredicate>());
  private AliasFlag flag;

  public PredefinedCategoryPredicate(AliasFlag flag) {
    this.flag = flag;
  }

  /**
   * The match is decided by the node's alias flags alone, not by its field.
   */
  public boolean matches(BaseFieldNode value) {
    return value.getFieldAlias().is(flag);
  }
}
