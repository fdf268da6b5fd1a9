/*
 * Filters prefix-tree entries: anything that is not a BaseFieldValue passes, and a BaseFieldValue
 * passes only when isPrimary() returns true. get() returns one shared stateless instance.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class PrimaryCreatorPredicate implements IPredicate {

    private static PrimaryCreatorPredicate predicate = new PrimaryCreatorPredicate();

    @Override
    public boolean matches(Object object) {
        return !(object instanceof BaseFieldValue) || ((BaseFieldValue) object).isPrimary();
    }

    public static PrimaryCreatorPredicate get() {
        return predicate;
    }
}
