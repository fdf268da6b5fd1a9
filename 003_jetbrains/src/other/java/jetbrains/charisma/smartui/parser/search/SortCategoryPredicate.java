/*
 * Singleton prefix-tree predicate that accepts only keyword nodes whose category alias is flagged
 * as a sort alias; get returns the shared instance.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class SortCategoryPredicate implements IPredicate<BaseFieldNode> {
    private static SortCategoryPredicate instance = new SortCategoryPredicate();

    private SortCategoryPredicate() {
    }

    public boolean matches(BaseFieldNode n) {
        return n.getCategoryAlias().isSort();
    }

    public static IPredicate<BaseFieldNode> get() {
        return instance;
    }
}
