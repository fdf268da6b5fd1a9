/*
 * Turns the result of an analysis into scheduled notification jobs. A subclass's analyze() yields
 * reasons per recipient. envelop() filters the recipients through shouldNotify() and asks the
 * subclass, via appendSendJobs(), to add jobs to one list, the parcel. execute() then, in a
 * separate transaction, optionally hands the parcel to the registerParcel() hook and schedules
 * each job, logging under the subclass's getLogName().
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.durability.NotificationDurabilityFeatureFlag;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public abstract class AnalyzerJob extends CharismaJob {
  public static final Log notificationLog = LogFactory.getLog("notifications");

  /**
   * Author of the change being reported; shouldNotify() compares each recipient with it to
   * suppress notifications about one's own changes.
   */
  protected Entity from;

  public AnalyzerJob(Object id, Entity changeAuthor) {
    super(id);
    from = changeAuthor;
  }

  @Override
  protected void execute() throws Throwable {
    // analyze() is called outside the transactions opened here; envelop() builds the jobs in a
    // transaction of its own, and the jobs are scheduled in a later one.
    final Iterable<SendNotificationJob> parcel = envelop(analyze());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String name = getLogName();
        NotificationDurabilityFeatureFlag featureFlag = (NotificationDurabilityFeatureFlag) ServiceLocator.getBean("notificationDurabilityFeatureFlag");
        // The parcel is handed to registerParcel() before any job is scheduled, and even when it
        // is null or empty.
        if (featureFlag.isEnabled()) {
          registerParcel(parcel);
        }
        if (parcel != null && Sequence.fromIterable(parcel).isNotEmpty()) {
          for (SendNotificationJob job : Sequence.fromIterable(parcel)) {
            job.schedule();
            // Recipients without a login are logged as "<no user>".
            notificationLog.info(name + " scheduled notification to " + ((String) PrimitiveAssociationSemantics.get(job.getRecepient(), "login", String.class, "<no user>")));
          }
        } else {
          notificationLog.info(name + " didn't create any notification");
        }
      }
    });
  }

  @Nullable
  private Iterable<SendNotificationJob> envelop(final NotificationTasks tasks) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<List<SendNotificationJob>>() {
      public List<SendNotificationJob> invoke() {
        // Null or empty tasks give a null parcel, which execute() reports as no notification; a
        // non-empty map can still give an empty list if every recipient is filtered out or the
        // subclass adds nothing.
        if (tasks != null && tasks.isNotEmpty()) {
          List<SendNotificationJob> parcel = ListSequence.fromList(new ArrayList<SendNotificationJob>(MapSequence.fromMap(tasks.getTasks()).count()));
          for (IMapping<Entity, CompositeReason> task : MapSequence.fromMap(tasks.getTasks())) {
            Entity recipient = task.key();
            if (shouldNotify(recipient)) {
              CompositeReason reason = task.value();
              AnalyzerJob.this.appendSendJobs(recipient, reason, parcel);
            }
          }
          return parcel;
        }
        return null;
      }
    });
  }

  private boolean shouldNotify(Entity recepient) {
    // A recipient qualifies when not banned and either is not the change author or has
    // notifyMeOnMychanges set in the profile; e.g. an author who edits an issue they watch gets a
    // notification only with that flag on.
    return !(((UserImpl) DnqUtils.getPersistentClassInstance(recepient, "User")).isBanned(recepient)) && (!(EntityOperations.equals(recepient, from)) || (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(recepient, "profile"), "notifyMeOnMychanges", Boolean.class, null));
  }

  @Nullable
  protected abstract NotificationTasks analyze() throws Throwable;

  protected abstract void appendSendJobs(Entity recepient, CompositeReason reason, List<SendNotificationJob> jobs);

  /**
   * @return name of analyzer for inner use
   */
  protected abstract String getLogName();

  protected void registerParcel(Iterable<SendNotificationJob> parcel) {
    // by default do nothing
  }

}
