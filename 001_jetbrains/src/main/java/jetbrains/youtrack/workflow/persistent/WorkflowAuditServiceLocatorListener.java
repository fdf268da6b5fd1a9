/*
 * After service locator initialisation, registers listeners on Workflow and WorkflowRule entities
 * that write audit lines to SecurityLog. A workflow is logged when it is created, noting
 * autoAttached when that flag is true, when it is renamed and when it is removed before flush. A
 * rule is logged when it is created, with its projects, and when it is removed. On a rule update,
 * rename, project change and script change are each checked separately, so one update that touches
 * all three writes three lines.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class WorkflowAuditServiceLocatorListener extends ServiceLocatorAdapter {

  @Override
  public void onAfterInit() {
    EventsMultiplexer.getInstance().addListener("Workflow", new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        SecurityLog.info("New" + ((Boolean) PrimitiveAssociationSemantics.get(added, "autoAttach", Boolean.class, null) ? " autoAttached" : "") + " workflow [" + (String) PrimitiveAssociationSemantics.get(added, "name", String.class, null) + "] created");
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
          // The updatedBy target is appended through string concatenation, so its string form is
          // what appears in the log.
          SecurityLog.info("Workflow [" + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null) + "]  renamed to [" + (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "] by " + AssociationSemantics.getToOne(current, "updatedBy"));
        }
      }

      @Override
      public void removedSyncBeforeFlush(Entity removed) {
        SecurityLog.info("Workflow [" + (String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + "] removed");
      }
    });
    EventsMultiplexer.getInstance().addListener("WorkflowRule", new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        SecurityLog.info("Workflow rule [" + (String) PrimitiveAssociationSemantics.get(added, "name", String.class, null) + "] created. Attached to projects: " + getProjectsString(added));
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
          // The old name is read from the old entity state and the new name from the current one.
          SecurityLog.info("Workflow rule [" + (String) PrimitiveAssociationSemantics.get(old, "name", String.class, null) + " renamed to [" + (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "]");
        }
        if (EntityOperations.hasChanges((TransientEntity) old, "projects")) {
          // Logs the full project list after the change, not only the projects that were added or
          // removed.
          SecurityLog.info("Workflow rule [" + (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "] attached to projects: " + getProjectsString(current));
        }
        if (EntityOperations.hasChanges((TransientEntity) old, "script")) {
          SecurityLog.info("Workflow rule [" + (String) PrimitiveAssociationSemantics.get(current, "name", String.class, null) + "] script updated");
        }
      }

      @Override
      public void removedSyncBeforeFlush(Entity removed) {
        SecurityLog.info("Workflow rule [" + (String) PrimitiveAssociationSemantics.get(removed, "name", String.class, null) + "] removed");
        // Unlike the Workflow listener, this listener also calls the base implementation after
        // logging.
        super.removedSyncBeforeFlush(removed);
      }

      // Returns "<no projects>" when the rule has no projects. Otherwise it returns the project
      // names joined by ", " inside brackets: two projects named A and B give "[A, B]". A project
      // without a name contributes IssueFolderImpl.getNullName().
      public String getProjectsString(Entity rule) {
        if (Sequence.fromIterable(AssociationSemantics.getToMany(rule, "projects")).isEmpty()) {
          return "<no projects>";
        }
        final StringBuilder buider = new StringBuilder("[")
          .append(IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(rule, "projects")).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
            }
          }), ", "))
          .append("]");
        return buider.toString();
      }
    });
  }

}
