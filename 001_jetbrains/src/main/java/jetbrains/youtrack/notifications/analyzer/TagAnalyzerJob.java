/*
 * Turns a single tag or untag event on one issue into tag notifications. analyze runs inside a
 * transaction, snapshots the issue, and collects the tag's watch rules that have the matching rule
 * type and whose owner may read the issue. appendSendJobs builds a send job per recipient and
 * reason, using the snapshot that analyze stored, so analyze must run before it.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.main.IssueTagNotification;
import jetbrains.youtrack.notifications.main.NotificationData;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

public class TagAnalyzerJob extends AnalyzerJob {

  /**
   * Log-name prefixes; getLogName picks one according to untag.
   */
  private static final String ADDED_TAG_PREFIX = "TA_AJ";
  private static final String REMOVED_TAG_PREFIX = "TR_AJ";

  protected final Entity issue;
  protected Entity tag;
  protected IssueAdapter changedIssue;
  protected boolean untag;

  private String name;

  public TagAnalyzerJob(Entity issue, Entity event, Entity tag, Entity tagger, long timestamp, boolean untag) {
    // The job key joins the tag's id string and the event's id with a colon; the tagger is handed
    // to the base class.
    super(tag.toIdString() + ":" + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).getId(event), tagger);
    this.issue = issue;
    this.tag = tag;
    this.untag = untag;
  }

  /**
   * Returns null when the issue is removed or flagged deleted. Otherwise it returns a
   * NotificationTasks that may hold nothing if no rule qualifies, with every hit keyed by the
   * snapshot's id.
   */
  protected NotificationTasks analyze() {
    return (NotificationTasks) _Txn.eval(new _FunctionTypes._return_P0_E0<NotificationTasks>() {
      @Override
      public NotificationTasks invoke() {
        if (EntityOperations.isRemoved(issue) || (Boolean) PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, null)) return null;

        // The snapshot is kept in changedIssue for later use by appendSendJobs.
        changedIssue = new IssueSnapshotAdapter(issue);
        final String id = changedIssue.getId();

        final NotificationTasks tasks = new NotificationTasks();
        final RuleType type = untag ? RuleType.NOTIFY_ON_UNTAG : RuleType.NOTIFY_ON_TAG;
        Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity rule) {
            // A rule passes only if its mask is nonzero, WatchRuleImpl.is reports the chosen
            // NOTIFY_ON_TAG or NOTIFY_ON_UNTAG type for it, it is visible, and its owner can read
            // the issue; no cumulative mask is involved here.
            return ((Integer) PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null)).intValue() != 0 && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(type, rule) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).isVisible(rule) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, AssociationSemantics.getToOne(rule, "owner"), issue);
          }
        }).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            tasks.add(it, id);
          }
        });

        return tasks;
      }
    });
  }

  @Override
  protected void appendSendJobs(Entity to, CompositeReason reason, List<SendNotificationJob> parcel) {

    IssueTagNotification tagNotification = ((IssueTagNotification) ServiceLocator.getBean("issueTagNotification"));
    NotificationData data = tagNotification.createData(from, to, changedIssue, tag, untag, reason);
    // Notifications from this job are always marked as not arriving through a duplicate.
    data.set("only_via_duplicate", false);

    ListSequence.fromList(parcel).addElement(tagNotification.createSendJob(from, to, issue, tag.toIdString(), data));
  }

  /**
   * Built once and cached; for example, an added tag with id T on issue X gives "[TA_AJ:X:T".
   */
  protected String getLogName() {
    if (name == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("[").append(untag ? REMOVED_TAG_PREFIX : ADDED_TAG_PREFIX);
      sb.append(":").append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
      sb.append(":").append(tag.toIdString());
      this.name = sb.toString();
    }
    return name;
  }
}
