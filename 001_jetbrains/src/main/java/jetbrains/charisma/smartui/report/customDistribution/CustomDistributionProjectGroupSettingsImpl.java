/*
 * Registers the project-bound group-settings entity type and builds one from an imported bean.
 * Import creates the entity, links it to the project found by the bean's short name, and copies
 * the bean's presentation text. It then pairs each query bean with the next series, in order, to
 * create the query-settings children. Counting is inherited from the base group settings.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomDistributionProjectGroupSettingsImpl extends CustomDistributionGroupSettingsImpl {
  private static String __ENTITY_TYPE__;

  static {
    __ENTITY_TYPE__ = "CustomDistributionProjectGroupSettings";
  }

  public CustomDistributionProjectGroupSettingsImpl() {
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
    return ((CustomDistributionProjectGroupSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity fromJaxb(ProjectGroupSettingsBean settings, Iterable<Entity> serieses) {
    Entity result = constructor();
    // The project is resolved through findReadableProject using the short name, and whatever that
    // returns is stored as the project link.
    DirectedAssociationSemantics.setToOne(result, "project", ProjectImpl.findReadableProject(settings.getShortName()));
    PrimitiveAssociationSemantics.set(result, "presentation", settings.getPresentation(), String.class);
    // Queries and series are consumed in step, so the series must have at least as many elements
    // as the query list, or next throws NoSuchElementException.
    Iterator<Entity> seriesIt = Sequence.fromIterable(serieses).iterator();
    for (QuerySettingsBean query : ListSequence.fromList(settings.getQueries())) {
      DirectedAssociationSemantics.createToMany(result, "queries", CustomDistributionQuerySettingsImpl.fromJaxb(query, seriesIt.next()));
    }
    return result;
  }


}
