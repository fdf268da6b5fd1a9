/*
 * Matches a value only if every non-null predicate in the array matches it. Null entries are
 * skipped, an empty array matches everything, and checking stops at the first failing predicate.
 */
package jetbrains.mps.parser.runtime.prefixTree;

public class AndPredicate implements IPredicate {

    private IPredicate[] predicates;

    public AndPredicate(IPredicate... predicates) {
        this.predicates = predicates;
    }

    @Override
    public boolean matches(Object value) {
        for (IPredicate predicate : predicates) {
            if (predicate != null && !predicate.matches(value)) {
                return false;
            }
        }
        return true;
    }
}
