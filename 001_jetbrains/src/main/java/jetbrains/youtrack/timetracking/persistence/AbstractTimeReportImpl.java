/*
 * Builds time reports on AbstractHistoryReportImpl, whose saved data here is an array of
 * DenormalizedItem rows. The four-argument constructor links a new report to its owner, folder and
 * query. getDto reads the saved rows and wraps them in a ReportDto through createDto. When the DTO
 * has no group-by, getDto fills it with the name from the "groupBy" link.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.smartui.report.AbstractHistoryReportImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.report.dto.ReportIssueFieldDto;

/**
 * Persistent class for the AbstractTimeReport entity, the base of the time reports: rows are work
 * items (one DenormalizedItem each), shown per group and optionally per user.
 */
public class AbstractTimeReportImpl extends AbstractHistoryReportImpl<DenormalizedItem[]> {
  private static String __ENTITY_TYPE__ = "AbstractTimeReport";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * A report of the given owner over the issues of the folder that match the query.
   */
  protected Entity _constructor(Entity owner, Entity folder, String query, String _entityType_) {
    Entity entity = _constructor(_entityType_);
    // Sets both sides of the owner link: the report joins the owner's "reports" and receives the
    // owner as "owner".
    UndirectedAssociationSemantics.setManyToOne(owner, "reports", "owner", entity);
    DirectedAssociationSemantics.setToOne(entity, "folder", folder);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    return entity;
  }

  /**
   * One report row for a work item.
   */
  protected DenormalizedItem create(Entity item, Entity entity) {
    return new DenormalizedItem(item);
  }

  /**
   * The name of the field the report is grouped by, or null.
   */
  public String getGroupBy(Entity entity) {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "groupBy"), "name", String.class, null);
  }

  public boolean perUserAvailable(Entity entity) {
    return true;
  }

  public ReportDto createEmptyDto(boolean perUser, Entity entity) {
    return new ReportIssueFieldDto(perUser);
  }

  public ReportDto createDto(boolean perUser, DenormalizedItem[] data, Entity entity) {
    // createEmptyDto is called through the instance, so an override of it also changes the DTO
    // class built here.
    ReportDto dto = createEmptyDto(perUser, entity);
    dto.populate(data);
    return dto;
  }

  /**
   * The report's last calculated rows; none while it is not calculated.
   */
  public ReportDto getDto(boolean perUser, Entity entity) {
    DenormalizedItem[] data = (DenormalizedItem[]) getSavedData(entity);
    // For example, a report never calculated gives an empty array, so the DTO is populated with
    // zero rows rather than null.
    ReportDto dto = createDto(perUser, (data == null ? new DenormalizedItem[0] : data), entity);
    // A group-by the DTO already set is kept; only a missing one is taken from the entity.
    if (dto.getGroupBy() == null) {
      dto.setGroupBy(getGroupBy(entity));
    }
    return dto;
  }
}
