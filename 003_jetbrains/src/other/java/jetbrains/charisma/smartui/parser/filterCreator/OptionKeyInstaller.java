/*
 * Base for keyword installers where each entity contributes exactly one keyword text, supplied by
 * getOption. The key is that text paired with 0. An entity's keywords are refreshed only when its
 * option text changes, and existing filters are matched to an entity by comparing their filter
 * value. Removed filters are flagged expired rather than discarded.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

import org.apache.commons.lang.ObjectUtils;

public abstract class OptionKeyInstaller<T extends Entity> extends EntityKeyWordInstaller<T, BaseIssueFilterCreator<T>> {
  public OptionKeyInstaller(KeyWordBundle keyWordBundle, String treeKey, boolean plural) {
    super(keyWordBundle, treeKey, plural);
  }

  protected abstract String getOption(T entity);

  protected Iterable<Tuples._2<String, Integer>> getKey(T entity) {
    // A singleton, so every entity maps to one key.
    return (Iterable<Tuples._2<String, Integer>>) Sequence.singleton(MultiTuple.<String,Integer>from(getOption(entity), 0));
  }

  protected boolean requiresUpdate(T old, T current) {
    // ObjectUtils.equals accepts nulls, so two null options count as unchanged, while a change
    // between null and text triggers an update.
    return !ObjectUtils.equals(getOption(old), getOption(current));
  }

  protected IPredicate<BaseIssueFilterCreator<T>> createParamPredicate(final T expected) {
    return new IPredicate<BaseIssueFilterCreator<T>>() {
      public boolean matches(BaseIssueFilterCreator<T> it) {
        // A filter belongs to the entity when its filter value equals the expected entity,
        // whatever keyword text it was installed under.
        return EntityOperations.<T>equals(it.getFilterValue(), expected);
      }
    };
  }

  public void processRemoved(Iterable<BaseIssueFilterCreator<T>> values) {
    Sequence.fromIterable(values).visitAll(new IVisitor<BaseIssueFilterCreator<T>>() {
      public void visit(BaseIssueFilterCreator<T> it) {
        // Only a flag is set, so any code still holding these creators can tell that they are
        // stale.
        it.expired = true;
      }
    });
  }
}
