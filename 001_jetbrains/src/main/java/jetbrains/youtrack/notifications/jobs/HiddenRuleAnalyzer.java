/*
 * Static helper, which cannot be instantiated because its constructor is private. It narrows a set
 * of watch rules to those for which the WatchRule isVisible check returns true.
 */
package jetbrains.youtrack.notifications.jobs;

import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class HiddenRuleAnalyzer {
  private HiddenRuleAnalyzer() {
  }


  public static Iterable<Entity> filterWatchRules(Iterable<Entity> watchRules) {
    return Sequence.fromIterable(watchRules).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(it, "WatchRule")).isVisible(it);
      }
    });
  }
}
