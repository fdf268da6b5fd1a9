/*
 * Holds the persistent behaviour of per-project time-tracking settings. Construction links the
 * settings one-to-one to its project and attaches every WorkItemType flagged `autoAttached`;
 * `resetWorkItemTypes` clears the links and attaches that same set again. Before each flush,
 * settings whose estimate and time-spent links point at the same field are rejected.
 * `shouldEditEstimateForIssue` compares an issue's estimate in minutes with the sum of its
 * subtasks' estimates, and `recountSpentTimeForAllIssues` hands a recalculation job for the
 * time-spent field to the user action job container.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.periodField.RecalculateSpendTimeFieldForIssues;

public class TimeTrackingSettingsImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "TimeTrackingSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity project, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    // Sets both ends of the link, so the project's `timeTrackingSettings` points back at this
    // entity.
    UndirectedAssociationSemantics.setOneToOne(entity, "project", "timeTrackingSettings", project);
    Sequence.fromIterable(QueryOperations.query(null, "WorkItemType", new PropertyEqual("autoAttached", Boolean.TRUE))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity workItemType) {
        UndirectedAssociationSemantics.createManyToMany(entity, "workItemTypes", "usages", workItemType);
      }
    });
    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Applies only when an estimate field is set, so two null links pass.
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "estimate"), null) && EntityOperations.equals(AssociationSemantics.getToOne(entity, "estimate"), AssociationSemantics.getToOne(entity, "timeSpent"))) {
      // A removed entity gets an error without the entity reference; otherwise the entity is
      // attached to the validation error.
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingSettings.Time_spent_and_estimate_can_t_be_same_field", new Object[0]))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TimeTrackingSettings.Time_spent_and_estimate_can_t_be_same_field", new Object[0]), (TransientEntity) entity)));
    }
  }

  // The estimate is editable when it matches the summed estimates of the subtasks
  public boolean shouldEditEstimateForIssue(Entity issue, final Entity entity) {
    // Only the id crosses into the new transaction started by `evalNew`, where the issue is loaded
    // again from that transaction's session.
    final EntityId id = issue.getId();
    return _Txn.<Boolean>evalNew(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        Entity i = DnqUtils.cast(DnqUtils.getCurrentTransientSession().getEntity(id), "Issue");
        // `getEstimateInMinutes` returns an int, so an issue without an estimate counts as 0
        // minutes.
        final Integer parentValue = getEstimateInMinutes(i);
        // Sums the subtasks' minutes from 0. For example, subtasks with 60 and 30 minutes plus one
        // with no estimate give 90, and an issue with no subtasks gives 0.
        final int estimateForSubtasks = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getSubtasks(i)).select(new ISelector<Entity, Integer>() {
          public Integer select(Entity it) {
            return getEstimateInMinutes(it);
          }
        }).foldLeft(0, new ILeftCombinator<Integer, Integer>() {
          public Integer combine(Integer s, Integer it) {
            return s + it;
          }
        });
        if (parentValue == null) {
          if (estimateForSubtasks == 0) {
            return true;
          } else {
            return false;
          }
        }
        // The Integer is unboxed, so this is a numeric comparison. A parent at 90 with the
        // subtasks above gives true, and a parent at 120 gives false.
        if (parentValue == estimateForSubtasks) {
          return true;
        } else {
          return false;
        }
      }
    });
  }

  public void recountSpentTimeForAllIssues(Entity entity) {
    // Without a time-spent field there is nothing to recount, so no job is queued.
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "timeSpent"), null)) {
      return;
    }
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new RecalculateSpendTimeFieldForIssues(AssociationSemantics.getToOne(entity, "timeSpent")), "Recount spent time for issues in project " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "name", String.class, IssueFolderImpl.getNullName()), entity);
  }

  public void resetWorkItemTypes(final Entity entity) {
    // Clearing first means the result is exactly the types currently flagged `autoAttached`, with
    // any others removed.
    UndirectedAssociationSemantics.clearManyToMany(entity, "workItemTypes", "usages");
    Sequence.fromIterable(QueryOperations.query(null, "WorkItemType", new PropertyEqual("autoAttached", Boolean.TRUE))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity workItemType) {
        UndirectedAssociationSemantics.createManyToMany(entity, "workItemTypes", "usages", workItemType);
      }
    });
  }

  public static Entity constructor(Entity project) {
    return ((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, __ENTITY_TYPE__);
  }

  /**
   * Returns 0 when the issue's project has no settings, the settings have no estimate field, or
   * the issue has no value. Otherwise the value is read through the estimate field's prototype.
   */
  private static int getEstimateInMinutes(Entity issue) {
    Entity timeTrackingSettings = AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings");
    if (EntityOperations.equals(timeTrackingSettings, null) || EntityOperations.equals(AssociationSemantics.getToOne(timeTrackingSettings, "estimate"), null)) {
      return 0;
    }
    Integer minutes = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(timeTrackingSettings, "estimate"), "prototype"));
    return (minutes == null ? 0 : minutes);
  }
}
