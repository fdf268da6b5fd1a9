/*
 * Serves as the base for installers that key each entity by one string option. The whole option
 * becomes a single key with matching offset 0. A change in that option is what marks an entity for
 * update. Removal matches stored values by the entity they wrap.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public abstract class OptionKeyInstaller<T extends Entity> extends EntityKeyWordInstaller<T, BaseFieldValue<T>> {
  /**
   * Returns the text the entity is keyed by; a null or empty result is later skipped by add.
   */
  protected abstract String getOption(T entity);

  public OptionKeyInstaller(String treeKey, boolean plural) {
    super(treeKey, plural);
  }

  protected Iterable<Tuples._2<String, Integer>> getKey(T entity) {
    // Offset 0 records that matching starts at the beginning of the option, unlike splitWords,
    // which yields per-word offsets.
    return Sequence.singleton(MultiTuple.<String, Integer>from(getOption(entity), 0));
  }

  protected boolean requiresUpdate(T old, T current) {
    // Example: "Alpha" renamed to "Beta" gives true; unchanged "Alpha" gives false.
    return notEqualsNullSafe(getOption(old), getOption(current));
  }

  /**
   * Matches values by entity identity through EntityOperations.equals, whatever key text they were
   * stored under.
   */
  protected IPredicate<BaseFieldValue<T>> createParamPredicate(final T expected) {
    return new IPredicate<BaseFieldValue<T>>() {
      public boolean matches(BaseFieldValue<T> it) {
        return EntityOperations.equals(it.getFieldValue(), expected);
      }
    };
  }

  /**
   * Example: null and null gives false, null and "a" gives true, "a" and "a" gives false.
   */
  private static boolean notEqualsNullSafe(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }
}
