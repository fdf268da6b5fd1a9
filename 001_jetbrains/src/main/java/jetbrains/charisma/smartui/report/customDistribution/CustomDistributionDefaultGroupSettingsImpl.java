/*
 * Registers the default group-settings entity type and builds one from an imported bean. Import
 * creates a new entity and walks the bean's query list alongside the given series. It pairs each
 * query with the next series and adds the resulting query-settings child under the queries link.
 * Counting behaviour is inherited from the base group settings.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomDistributionDefaultGroupSettingsImpl extends CustomDistributionGroupSettingsImpl {
  private static String __ENTITY_TYPE__;

  static {
    __ENTITY_TYPE__ = "CustomDistributionDefaultGroupSettings";
  }

  public CustomDistributionDefaultGroupSettingsImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _thiz_ = super._constructor(_entityType_);
    return _thiz_;
  }

  public static Entity constructor() {
    return ((CustomDistributionDefaultGroupSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity fromJaxb(DefaultGroupSettingsBean settings, Iterable<Entity> serieses) {
    Entity result = constructor();
    // A single iterator advances once per query, so the i-th query is bound to the i-th series.
    // There must be at least as many series as queries, because Iterator.next throws
    // NoSuchElementException once the series run out.
    Iterator<Entity> seriesIt = Sequence.fromIterable(serieses).iterator();
    for (QuerySettingsBean query : ListSequence.fromList(settings.getQueries())) {
      DirectedAssociationSemantics.createToMany(result, "queries", CustomDistributionQuerySettingsImpl.fromJaxb(query, seriesIt.next()));
    }
    return result;
  }


}
