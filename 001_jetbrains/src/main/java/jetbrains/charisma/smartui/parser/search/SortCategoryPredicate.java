/*
 * Supplies one shared sort-category predicate built with the sort alias flag, which get returns.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.AliasFlag;

public class SortCategoryPredicate extends PredefinedCategoryPredicate {
    private static SortCategoryPredicate instance = new SortCategoryPredicate(AliasFlag.SORT);

    public SortCategoryPredicate(AliasFlag flag) {
        super(flag);
    }

    public static SortCategoryPredicate get() {
        return instance;
    }
}
