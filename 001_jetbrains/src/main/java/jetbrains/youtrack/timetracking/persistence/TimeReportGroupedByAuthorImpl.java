/*
 * Time report that groups work items by author. Each tracked item becomes a
 * DenormolizedItemGroupByAuthor row, and the group column always shows GROUP_NAME. Per-user
 * breakdown is declared unavailable. The static constructor and createEmptyDto both look up the
 * implementation registered for the type name, which run() registers.
 */
package jetbrains.youtrack.timetracking.persistence;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.report.dto.ReportAuthorDto;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;

public class TimeReportGroupedByAuthorImpl extends AbstractTimeReportImpl  {
  
  private static String __ENTITY_TYPE__ = "TimeReportGroupedByAuthor";
  public final static String GROUP_NAME = "Work author";
  
  /**
   * Registers this object under the type name, so lookups by that name resolve to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  
  protected Entity _constructor(final Entity owner, final Entity folder, final String query, final String _entityType_) {
    Entity entity = super._constructor(owner, folder, query, _entityType_);
    return entity;
  }
  
  /**
   * The report entity is not used; author grouping needs only the work item.
   */
  protected DenormalizedItem create(Entity timeTracking, Entity entity) {
    return new DenormolizedItemGroupByAuthor(timeTracking);
  }
  
  public String getGroupBy(Entity entity) {
    return GROUP_NAME;
  }
  
  /**
   * Returns false for every report entity.
   */
  public boolean perUserAvailable(Entity entity) {
    return false;
  }
  
  /**
   * Passes perUser through unchanged and uses the fixed group label as the column heading.
   */
  public ReportDto createEmptyDto(final boolean perUser, Entity entity) {
    return new ReportAuthorDto(((TimeReportGroupedByAuthorImpl) DnqUtils.getPersistentClassInstance(entity, "TimeReportGroupedByAuthor")).getGroupBy(entity), perUser);
  }
  
  public static Entity constructor(final Entity owner, final Entity folder, final String query) {
    // Passes a null entity, so the implementation is found by type name alone.
    return ((TimeReportGroupedByAuthorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, folder, query, __ENTITY_TYPE__);
  }
}
