/*
 * Keeps a parent issue's period fields in step with its subtasks' values while time tracking is
 * enabled for the project. After service locator initialization, a listener is registered for
 * Issue events. On an update it looks at subtask links added or removed through the outward
 * subtask link; on creation it looks at the subtasks the new issue already has. For the spent-time
 * field, and for the estimate field when allowed, processChangedSubtasksk either adds the
 * difference between added and removed subtasks' values or rebuilds the whole total.
 */
package jetbrains.youtrack.timetracking.periodField;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

public class SubtasktsListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Issue", new EntityAdapter<Entity>() {
      public void updatedSyncBeforeConstraints(Entity old, Entity current) {
        Entity tts = AssociationSemantics.getToOne(AssociationSemantics.getToOne(current, "project"), "timeTrackingSettings");
        // Only non-draft issues in projects whose time tracking settings exist and are enabled are
        // handled.
        if (!(EntityOperations.equals(tts, null)) && (Boolean) PrimitiveAssociationSemantics.get(tts, "enabled", Boolean.class, null) && !((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).isDraft(current)) {
          DirectedLink link = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask());
          Iterable<Entity> addedSubtasks = IssueLinkPrototypeUtil.getAddedLinkedIssues(current, link);
          Iterable<Entity> removedSubtasks = IssueLinkPrototypeUtil.getRemoveLinkedIssues(current, link);
          // The parent-chain walk runs only when subtasks were added; with only removals,
          // notInCycle is true without it.
          boolean notInCycle = QueryOperations.isEmpty(addedSubtasks) || isNotInSubtaskCycle(current);
          boolean subtasksChanged = !(QueryOperations.isEmpty(addedSubtasks)) || !(QueryOperations.isEmpty(removedSubtasks));
          if (subtasksChanged && notInCycle) {
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(tts, "timeSpent"), null))) {
              // Spent time is updated whenever a spent-time field is configured. The estimate
              // below is updated only if shouldEditEstimateForIssue allows it for the old issue
              // state.
              processChangedSubtasksk(AssociationSemantics.getToOne(AssociationSemantics.getToOne(tts, "timeSpent"), "prototype"), addedSubtasks, removedSubtasks, current);
            }
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(tts, "estimate"), null))) {
              if (((TimeTrackingSettingsImpl) DnqUtils.getPersistentClassInstance(tts, "TimeTrackingSettings")).shouldEditEstimateForIssue(old, tts)) {
                processChangedSubtasksk(AssociationSemantics.getToOne(AssociationSemantics.getToOne(tts, "estimate"), "prototype"), addedSubtasks, removedSubtasks, current);
              }
            }
          }
        }
      }

      public void addedSyncBeforeConstraints(Entity added) {
        Entity settings = AssociationSemantics.getToOne(AssociationSemantics.getToOne(added, "project"), "timeTrackingSettings");
        if (!(EntityOperations.equals(settings, null)) && (Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null) && !((IssueImpl) DnqUtils.getPersistentClassInstance(added, "Issue")).isDraft(added)) {
          // A new issue may already carry subtasks; all of them count as added and none as
          // removed.
          Iterable<Entity> subtasks = ((IssueImpl) DnqUtils.getPersistentClassInstance(added, "Issue")).getSubtasks(added);
          if (!(QueryOperations.isEmpty(subtasks))) {
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(settings, "timeSpent"), null))) {
              processChangedSubtasksk(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "timeSpent"), "prototype"), subtasks, QueryOperations.empty("Issue"), added);
            }
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(settings, "estimate"), null))) {
              // The estimate is filled from subtasks only when the new issue has no estimate value
              // of its own, so a value it was created with is kept.
              if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype"), "CustomFieldPrototype")).getValue(added, AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype")) == null) {
                processChangedSubtasksk(AssociationSemantics.getToOne(AssociationSemantics.getToOne(settings, "estimate"), "prototype"), subtasks, QueryOperations.empty("Issue"), added);
              }
            }
          }
        }
      }

      // Applies subtask changes to one period field of current. The prototype may be either the
      // spent-time or the estimate field, whatever the parameter name says.
      private void processChangedSubtasksk(Entity timeSpentPrototype, Iterable<Entity> addedSubtasks, Iterable<Entity> removedSubtasks, Entity current) {
        // If any removed subtask is a deleted entity, the delta path is skipped and the total is
        // rebuilt. The new total is the sum of the values of the subtasks current still has plus
        // the durations of current's own work items.
        if (!(QueryOperations.isEmpty(Sequence.fromIterable(removedSubtasks).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return EntityOperations.isRemoved(it);
          }
        })))) {
          ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).setValueInMinutes(current, timeSpentPrototype, collectValuesFromIssues(timeSpentPrototype, ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getSubtasks(current)) + ((Integer) Sequence.fromIterable(TimeTrackingProjectService.getIssueWorkItems(current)).foldLeft(0, new ILeftCombinator<Entity, Integer>() {
            public Integer combine(Integer s, Entity it) {
              return s + ((Integer) PrimitiveAssociationSemantics.get(it, "duration", Integer.class, null));
            }
          })));
        } else {
          // Otherwise only the difference is applied. Added subtasks worth 30 and 45 and a removed
          // one worth 20 give a delta of 55, so a current value of 100 becomes 155 and an empty
          // value becomes 55. A zero delta writes nothing.
          int delta = collectValuesFromIssues(timeSpentPrototype, addedSubtasks) - collectValuesFromIssues(timeSpentPrototype, removedSubtasks);
          if (delta != 0) {
            Integer currentValue = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(current, timeSpentPrototype);
            ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).setValueInMinutes(current, timeSpentPrototype, (currentValue == null ? 0 : currentValue) + delta);
          }
        }
      }

      // Sums the field value over the given issues, counting an issue without a value as 0; an
      // empty iterable gives 0.
      private int collectValuesFromIssues(final Entity prototype, Iterable<Entity> issues) {
        return (Integer) Sequence.fromIterable(issues).foldLeft(0, new ILeftCombinator<Entity, Integer>() {
          public Integer combine(Integer minutes, Entity it) {
            Integer value = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getValueInMinutes(it, prototype);
            return minutes + (value == null ? 0 : value);
          }
        });
      }

      // Follows getParentIssue upward from current. It returns false if the chain reaches current
      // again, and true once it ends at an issue with no parent.
      private boolean isNotInSubtaskCycle(Entity current) {
        Entity parent = ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getParentIssue(current);
        while (!(EntityOperations.equals(parent, null))) {
          if (EntityOperations.equals(parent, current)) {
            return false;
          }
          parent = ((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue")).getParentIssue(parent);
        }
        return true;
      }
    });
  }
}
