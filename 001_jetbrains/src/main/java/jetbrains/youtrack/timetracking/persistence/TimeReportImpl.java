/*
 * Holds the persistent behaviour of time-tracking reports: the report's grouping is kept in two
 * links, `groupBy` (a custom field prototype) and `anotherGroupBy` (a GroupByTypes constant), and
 * `setGroupById` fills at most one of them. `getData` collects the work items of the report's
 * issues that fall in its date range and wraps each through `create`, which tags it with a group
 * name taken from that grouping. `toDataJaxb` then reads the per-user flag from the current
 * request and calls `createDto`, which picks a DTO class from the same links and fills it with the
 * items. `run` registers this instance as the handler for the "TimeReport" entity type, and the
 * static `constructor` looks it up again by that name.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.AbstractHistoryReportImpl;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.report.dto.ReportAuthorDto;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.report.dto.ReportIssueFieldDto;
import jetbrains.youtrack.timetracking.report.dto.ReportTypeDto;
import jetbrains.youtrack.timetracking.rest.TimeReportDataBean;
import jetbrains.youtrack.timetracking.rest.TimeReportParameters;

import webr.framework.controller.BaseApplication;

public class TimeReportImpl extends AbstractTimeReportImpl {

  /**
   * Entity type name used both to register this instance in `run` and to look it up in
   * `constructor`.
   */
  private static String __ENTITY_TYPE__ = "TimeReport";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  @Override
  protected boolean requiresRecalculation(Entity entity) {
    // The report is recomputed when the superclass asks for it or when either grouping link
    // changed in this transaction; the cast is needed because `hasChanges` takes a
    // TransientEntity.
    return super.requiresRecalculation(entity) ||
        EntityOperations.hasChanges((TransientEntity) entity, "groupBy") ||
        EntityOperations.hasChanges((TransientEntity) entity, "anotherGroupBy");
  }

  /**
   * Resolves the group name in a fixed order: custom field grouping first, then work type, then
   * author, otherwise null. The report entity supplies the grouping and `item` supplies the
   * values.
   */
  protected DenormalizedItem create(Entity item, Entity entity) {
    DenormalizedItem di = new DenormalizedItem(item);
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "groupBy"), null)) {
      final Entity issue = ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(item, "BaseWorkItem")).getIssue(item);
      // The prototype is matched against the fields of the issue's own project, so an issue whose
      // project lacks that field gets a null group name instead of a value.
      Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", AssociationSemantics.getToOne(entity, "groupBy"))));
      di.groupName = (EntityOperations.equals(field, null) ? null : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field));
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "anotherGroupBy"), GroupByTypesImpl.WORK_TYPE.get())) {
      // Items with no type, or a type with no name, fall under the localized "no type" label from
      // WorkItemTypeImpl.
      di.groupName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(item, "type"), "name", String.class, WorkItemTypeImpl.getEmptyValue());
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "anotherGroupBy"), GroupByTypesImpl.WORK_AUTHOR.get())) {
      di.groupName = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(item, "author"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(item, "author"));
    } else {
      di.groupName = null;
    }
    return di;
  }

  /**
   * A null id clears both links. Ids starting with "__CUSTOM_FIELD__" go to `groupBy`, but only if
   * the found entity is a CustomFieldPrototype; anything else leaves `groupBy` null without error.
   * Any other id must equal a GroupByTypes enum constant name.
   */
  public void setGroupById(String groupById, Entity entity) {
    if (groupById == null) {
      DirectedAssociationSemantics.setToOne(entity, "groupBy", null);
      DirectedAssociationSemantics.setToOne(entity, "anotherGroupBy", null);
    } else if (groupById.startsWith("__CUSTOM_FIELD__")) {
      Entity abstractCf = AbstractCustomFieldPrototypeImpl.findById(groupById);
      DirectedAssociationSemantics.setToOne(entity, "groupBy", (DnqUtils._instanceOf(abstractCf, "CustomFieldPrototype") ? DnqUtils.cast(abstractCf, "CustomFieldPrototype") : null));
      DirectedAssociationSemantics.setToOne(entity, "anotherGroupBy", null);
    } else {
      DirectedAssociationSemantics.setToOne(entity, "groupBy", null);
      DirectedAssociationSemantics.setToOne(entity, "anotherGroupBy", QueryOperations.getFirst(QueryOperations.query(null, "GroupByTypes", new PropertyEqual("__ENUM_CONST_NAME__", groupById))));
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "anotherGroupBy"), null)) {
        // By this point `groupBy` has already been cleared, so a bad id leaves the report with no
        // grouping at all when the exception escapes.
        throw new IllegalArgumentException("Illegal groupBy id");
      }
    }
  }

  public boolean perUserAvailable(Entity entity) {
    // Returns false only when the report is grouped by work author.
    return !EntityOperations.equals(AssociationSemantics.getToOne(entity, "anotherGroupBy"), GroupByTypesImpl.WORK_AUTHOR.get());
  }

  public Grouping getGrouping(Entity entity) {
    // Chooses custom field grouping whenever `anotherGroupBy` is null, even if `groupBy` is null
    // too, so an ungrouped report gets a CustomFieldGrouping over null.
    return EntityOperations.equals(AssociationSemantics.getToOne(entity, "anotherGroupBy"), null) ? new Grouping.CustomFieldGrouping(AssociationSemantics.getToOne(entity, "groupBy")) : new Grouping.OtherGrouping(AssociationSemantics.getToOne(entity, "anotherGroupBy"));
  }

  public DenormalizedItem[] getData(ReportCalculator calculator, Entity entity) {
    // A null issue set means the report cannot be computed, and the null is passed on to the
    // caller unchanged.
    Iterable<Entity> issues = getIssues(null, null, entity);
    if (issues == null) {
      return null;
    }
    // Flattens the TIME_TRACKING links of every issue into one sequence; `distinct` drops
    // duplicates before the intersection below.
    Iterable<Entity> itemsFromIssues = QueryOperations.distinct(Sequence.fromIterable(issues).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return AssociationSemantics.getToMany(it, "TIME_TRACKING");
      }
    }));
    // The range entity resolves its period relative to the current time, so a relative range gives
    // different bounds on each call.
    DatePeriod period = ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "range"), "AbstractTimeRange")).getRange(System.currentTimeMillis(), AssociationSemantics.getToOne(entity, "range"));
    // Both ends are inclusive. For from=1000 and to=2000, dates 1000..2000 match. Only items the
    // current user can read are kept.
    Iterable<Entity> itemsInPeriod = Sequence.fromIterable(QueryOperations.query(null, "IssueWorkItem", (new And(new PropertyRange("date", period.getFrom(), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("date", PrimitiveAssociationSemantics.negativeInfinity(Long.class), period.getTo())))))
        .where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(it, "IssueWorkItem")).isReadAccessible(it);
      }
    });
    // Keeps only items that are both linked to the report's issues and in the period and readable,
    // then wraps each one through `create`.
    return Sequence.fromIterable(QueryOperations.intersect(itemsFromIssues, itemsInPeriod)).select(new ISelector<Entity, DenormalizedItem>() {
      public DenormalizedItem select(Entity it) {
        return create(it, entity);
      }
    }).toGenericArray(DenormalizedItem.class);
  }

  public ReportDataBean toDataJaxb(DenormalizedItem[] data, Entity entity) {
    // Defaults to false. Any failure while reading the request, for example when there is no
    // current request, is swallowed and the value stays false.
    boolean perUser = false;
    try {
      // Forced to false when grouping by author. Otherwise `parseBoolean` gives true only for
      // "true" in any letter case, so a missing parameter means false.
      perUser = !EntityOperations.equals(AssociationSemantics.getToOne(entity, "anotherGroupBy"), GroupByTypesImpl.WORK_AUTHOR.get()) && Boolean.parseBoolean(BaseApplication.getRequest().getParameter("perUser"));
    } catch (Throwable e) {
    }
    final ReportDto dto = ((TimeReportImpl) DnqUtils.getPersistentClassInstance(entity, "TimeReport")).createDto(perUser, data, entity);
    return new TimeReportDataBean(dto, entity, perUser);
  }

  public ReportParameters getParameters(Entity entity) {
    return new TimeReportParameters(entity, getGrouping(entity));
  }

  /**
   * Author grouping gets ReportAuthorDto and work-type grouping gets ReportTypeDto. Custom field
   * grouping, and no grouping at all, get ReportIssueFieldDto.
   */
  public ReportDto createDto(boolean perUser, DenormalizedItem[] data, Entity entity) {
    final ReportDto dto;
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "anotherGroupBy"), GroupByTypesImpl.WORK_AUTHOR.get())) {
      dto = new ReportAuthorDto(perUser);
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "anotherGroupBy"), GroupByTypesImpl.WORK_TYPE.get())) {
      dto = new ReportTypeDto(perUser);
    } else {
      dto = new ReportIssueFieldDto(perUser);
    }
    dto.populate(data);
    return dto;
  }

  public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity entity) {
    final Entity type = AssociationSemantics.getToOne(entity, "groupBy");
    // Yields the grouping prototype as a one-element sequence, or an empty CustomFieldPrototype
    // query when grouping is not by custom field.
    return EntityOperations.equals(type, null) ? QueryOperations.empty("CustomFieldPrototype") : QueryOperations.singleton(type);
  }

  public static Entity constructor() {
    return ((TimeReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
