/*
 * A persistent report that owns one aggregated config and leaves the arithmetic to
 * BurndownCalculator through getData. It is created either by constructor, which names the report
 * and aggregates the config, or by findOrCreate, which first looks for an existing report matching
 * the chosen parameters. A change to the config link also triggers recalculation. Read and
 * recalculation rights are widened for hidden sprint-based reports whose agile board passes
 * canViewAgile.
 */
package jetbrains.charisma.smartui.burndownReport;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import java.util.Set;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import org.jetbrains.annotations.NotNull;

/**
 * A burndown report: the remaining estimation of the issues of its config over the config's
 * period, calculated by BurndownCalculator.
 */
public class BurndownReportImpl extends ReportImpl<BurndownReportResult> {
  private static String __ENTITY_TYPE__ = "BurndownReport";

  @Override
  public void run() {
    // Makes this object the class instance DnqUtils returns for BurndownReport entities, which
    // constructor relies on.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity burndownReport = super._constructor(_entityType_);
    return burndownReport;
  }

  /**
   * Builds the entity through the base constructor, then sets the name and aggregates the config,
   * which links back to the report through "report".
   */
  protected Entity _constructor(Entity config, String name, String _entityType_) {
    Entity burndownReport = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(burndownReport, "name", name, String.class);
    // config is aggregated into this report, with report as its back link.
    AggregationAssociationSemantics.setOneToOne(burndownReport, "config", "report", config);
    return burndownReport;
  }

  @Override
  public BurndownReportResult getData(ReportCalculator calculator, Entity burndownReport) {
    // A fresh calculator bound to this report on every call, with the given ReportCalculator
    // passed through.
    return new BurndownCalculator(burndownReport).calculate(calculator);
  }

  @Override
  public ReportParameters getParameters(Entity burndownReport) {
    return new ReportParameters(burndownReport);
  }

  @Override
  protected boolean requiresRecalculation(Entity burndownReport) {
    // Besides the base rules, any pending change to the config link in the current transaction
    // forces recalculation; the cast requires a transient entity.
    return super.requiresRecalculation(burndownReport) || EntityOperations.hasChanges((TransientEntity) burndownReport, "config");
  }

  /**
   * Beyond the default rights, a hidden report of a sprint may be read by who may view its board.
   */
  @Override
  public boolean canRead(Entity user, Entity burndownReport) {
    return super.canRead(user, burndownReport) || isVisibleSprintReport(burndownReport);
  }

  @Override
  public boolean canRecalculate(Entity user, Entity burndownReport) {
    // The same sprint exception as canRead widens who may recalculate.
    return super.canRecalculate(user, burndownReport) || isVisibleSprintReport(burndownReport);
  }

  private static boolean isVisibleSprintReport(Entity burndownReport) {
    Entity config = AssociationSemantics.getToOne(burndownReport, "config");
    // Only a report whose hidden flag is exactly TRUE (null counts as not hidden) and whose config
    // is sprint-based qualifies. The user given to canRead is not consulted here.
    if (!(Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(burndownReport, "hidden", Boolean.class, null))) || !(DnqUtils._instanceOf(config, "SprintBasedBurndownConfig"))) {
      return false;
    }
    // Goes from the config to its sprint and from the sprint to its agile board; the board's own
    // canViewAgile decides.
    Entity agile = AssociationSemantics.getToOne(AssociationSemantics.getToOne(DnqUtils.cast(config, "SprintBasedBurndownConfig"), "sprint"), "agile");
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canViewAgile(agile);
  }

  /**
   * An independent config needs the field of its estimation linked.
   */
  @Override
  public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity burndownReport) {
    Entity config = AssociationSemantics.getToOne(burndownReport, "config");
    if (DnqUtils._instanceOf(config, "IndependentBurndownConfig")) {
      return QueryOperations.singleton(AssociationSemantics.getToOne(DnqUtils.cast(config, "IndependentBurndownConfig"), "estimationPrototype"));
    }
    // Other config kinds add nothing beyond the base report's list.
    return super.getMandatoryLinkedCustomFieldPrototypes(burndownReport);
  }

  public static Entity constructor(Entity config, String name) {
    // Fetches the registered BurndownReportImpl and builds through the three-argument
    // _constructor, so run must have registered it first.
    return ((BurndownReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(config, name, __ENTITY_TYPE__);
  }

  /**
   * Wraps the base creator. query narrows the base query only by the parameters named in
   * queriedParams, while created always sets both name and config, so a new report gets both even
   * when they were not used for matching.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final Entity config, final String name, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = ((Iterable<Entity>) parent.query());
        if (queriedParams.contains("name")) {
          // With queriedParams {"name"}, an existing report of that name is reused whatever its
          // config; with {"name", "config"}, both must match.
          result = QueryOperations.query(result, __ENTITY_TYPE__, new PropertyEqual("name", name));
        }
        if (queriedParams.contains("config")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new LinkEqual("config", config));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
        AggregationAssociationSemantics.setOneToOne(entity, "config", "report", config);
      }
    };
  }

  public static Entity findOrCreate(Entity config, String name, String[] queriedParams) {
    // Returns the matching report or a new one; buildSet turns the array into the set that query
    // and created consult.
    return getEntityCreator(__ENTITY_TYPE__, config, name, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
