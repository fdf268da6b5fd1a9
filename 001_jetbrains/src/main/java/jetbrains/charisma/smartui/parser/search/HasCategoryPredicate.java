/*
 * Shared predicate for the HAS alias flag; all matching is inherited from
 * PredefinedCategoryPredicate.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.AliasFlag;

public class HasCategoryPredicate extends PredefinedCategoryPredicate {

  private static HasCategoryPredicate instance = new HasCategoryPredicate(AliasFlag.HAS);

  public HasCategoryPredicate(AliasFlag flag) {
    super(flag);
  }

  public static HasCategoryPredicate get() {
    return instance;
  }
}
