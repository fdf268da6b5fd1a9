/*
 * Turns changes to issues and issue comments into notification analyzer jobs and queues them on a
 * shared job processor. `addListeners` registers one listener for "Issue" entities and one for
 * "IssueComment" entities with the events multiplexer. Each callback first asks
 * `notificationsEnabled`, then picks a job type from which fields of the entity changed. Every job
 * goes through `schedule`, which queues and logs it. No listener exists until `addListeners` has
 * been called.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.jobs.CommentEditedCustomNotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.CommentPostedCustomNotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.IssueCreatedCustomNotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.IssueTaggedCustomNotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.IssueUpdatedCustomNotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.NotificationAnalyzerJob;
import jetbrains.youtrack.notifications.jobs.VoteChangedCustomNotificationAnalyzerJob;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class WatchUtil {
  /**
   * Both listeners are anonymous inner classes that call `WatchUtil.this.schedule`, so they keep a
   * reference to this instance.
   */
  public void addListeners() {
    EventsMultiplexer.getInstance().addListener("Issue", new EntityAdapter<Entity>() {
      // The three field checks for a reported issue are independent. One update that touches
      // historyUpdated, voters and tags therefore schedules three jobs. The draft check that
      // follows runs whether or not the issue counts as reported.
      public void updatedSync(final Entity old, final Entity current) {
        if (notificationsEnabled()) {
          boolean isReported = ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).isReported(current);
          if (isReported) {
            if (EntityOperations.hasChanges((TransientEntity) old, "historyUpdated")) {
              handleUpdated(current);
            }
            if (EntityOperations.hasChanges((TransientEntity) old, "voters")) {
              handleVoted(current);
            }
            if (EntityOperations.hasChanges((TransientEntity) old, "tags")) {
              handleTagToggled(old, current);
            }
          }
          // Treats an issue that stops being a draft in this update as newly reported. The draft
          // owner changed on the old state, and the current state is not a draft. Such an issue
          // gets a created job rather than an update job.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).isDraftOwnerChanged(old) && !((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).isDraft(current)) {
            handleReported(current);
          }
        }
      }

      public void addedSync(final Entity added) {
        // Draft issues raise no notification when added. They reach `handleReported` later,
        // through the draft check in `updatedSync`.
        if (notificationsEnabled() && !((IssueImpl) DnqUtils.getPersistentClassInstance(added, "Issue")).isDraft(added)) {
          handleReported(added);
        }
      }

      private void handleUpdated(final Entity current) {
        WatchUtil.this.schedule(new IssueUpdatedCustomNotificationAnalyzerJob(current));
      }

      private void handleVoted(final Entity current) {
        // The voter is the user resident in the current thread, taken to be the one making the
        // change.
        WatchUtil.this.schedule(new VoteChangedCustomNotificationAnalyzerJob(current, CurrentUserResidence.getResident()));
      }

      private void handleReported(final Entity current) {
        WatchUtil.this.schedule(new IssueCreatedCustomNotificationAnalyzerJob(current));
      }

      private void handleTagToggled(final Entity old, final Entity current) {
        Entity tagger = CurrentUserResidence.getResident();
        // Added and removed tags each get their own job, and both can be scheduled for one update.
        // The last argument is false for the added links and true for the removed ones. An empty
        // set of either kind schedules nothing.
        if (!QueryOperations.<Entity>isEmpty(AssociationSemantics.<Entity>getAddedLinks((TransientEntity) old, "tags"))) {
          WatchUtil.this.schedule(new IssueTaggedCustomNotificationAnalyzerJob(current, tagger, AssociationSemantics.<Entity>getAddedLinks((TransientEntity) old, "tags"), false));
        }
        if (!QueryOperations.<Entity>isEmpty(AssociationSemantics.<Entity>getRemovedLinks((TransientEntity) old, "tags"))) {
          WatchUtil.this.schedule(new IssueTaggedCustomNotificationAnalyzerJob(current, tagger, AssociationSemantics.<Entity>getRemovedLinks((TransientEntity) old, "tags"), true));
        }
      }
    });

    EventsMultiplexer.getInstance().addListener("IssueComment", new EntityAdapter<Entity>() {
      public void addedSync(final Entity added) {
        if (notificationsEnabled()) {
          WatchUtil.this.schedule(new CommentPostedCustomNotificationAnalyzerJob(added));
        }
      }

      public void updatedSync(final Entity old, final Entity current) {
        // A comment edit job is scheduled only when some field outside replies, text,
        // permittedGroup and project changed. A change limited to those four fields schedules
        // nothing.
        if (notificationsEnabled() && EntityOperations.hasChangesExcepting((TransientEntity) old, new String[]{"replies", "text", "permittedGroup", "project"})) {
          WatchUtil.this.schedule(new CommentEditedCustomNotificationAnalyzerJob(current));
        }
      }
    });
  }

  /**
   * Looks up the processor bean on every call and logs the job's presentation and id after it has
   * been queued.
   */
  private void schedule(NotificationAnalyzerJob job) {
    ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notificationAnalyzerJobProcessor")).queue(job);
    NotificationAnalyzerJob.notificationLog.info("Analyzer job scheduled: " + job.getLogPresentation() + " " + job.getId());
  }

  private boolean notificationsEnabled() {
    Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    // All three must hold. The rule engine must not be ignoring the current thread. SMTP or Jabber
    // must be enabled in the notifications config. `WatchRuleImpl` must report notifications as
    // enabled.
    return !((RuleEngine) ServiceLocator.getBean("ruleEngine")).isIgnoreThread() && (PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null) || PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null)) && WatchRuleImpl.isNotificationEnabled();
  }
}
