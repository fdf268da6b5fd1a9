/*
 * Provides the match step of the scheduled clean rule. findFacts scans every UserAgent entity and
 * keeps those whose stored date is older than UserAgentImpl.CLEAN_PERIOD. Each kept entity is
 * handed on under the fact name "ua", which the paired Then reads back by that key.
 */
package jetbrains.charisma.maintenance;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

public class UserAgent_clean_OnScheduleWhen implements OnScheduleWhen {

  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());

  Rule rule;

  public UserAgent_clean_OnScheduleWhen(final Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    return Sequence.fromIterable(new TreeKeepingEntityIterable(null, "UserAgent", new QueryTree.GetAll())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // A record is stale when its date plus 2,419,200,000 ms falls before now. One dated
        // exactly that long ago stays until a later run.
        return (Long) PrimitiveAssociationSemantics.get(it, "date", Long.class, null) + UserAgentImpl.CLEAN_PERIOD < System.currentTimeMillis();
      }
    });
  }

  public String getFactName() {
    return "ua";
  }
}
