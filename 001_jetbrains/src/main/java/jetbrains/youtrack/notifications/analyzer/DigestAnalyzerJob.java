/*
 * Builds digest notifications for one issue over a run of events from firstEvent to lastEvent.
 * analyze() first stops if the issue is removed or deleted. It then works in separate transactions
 * whose changes are reverted: it reconstructs the issue after lastEvent and, unless the issue was
 * just created, before firstEvent, and lets the notificationIssueAnalyzer collect recipients from
 * both states, plus the duplicate-cluster root or members. appendSendJobs() then keeps, per
 * recipient, only the event adapters matching that recipient's rule mask and visibility, and emits
 * either a cluster digest about the root or an ordinary issue digest. The resulting parcel is
 * registered with MergeReleaseMonitor under the event pair.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.IssueChangeAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.cluster.ClusterDigestNotification;
import jetbrains.youtrack.notifications.durability.MergeReleaseMonitor;
import jetbrains.youtrack.notifications.main.IssueDigestNotification;
import jetbrains.youtrack.notifications.main.NotificationData;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

public class DigestAnalyzerJob extends AnalyzerJob {
  private final static String CHANGED_ISSUE_PREFIX = "IC_AJ";

  protected final Entity issue;
  protected Entity firstEvent;
  protected Entity lastEvent;
  protected IssueSnapshotAdapter changedIssue;
  /**
   * Snapshot of the cluster root after lastEvent: the issue itself when it is the root, otherwise
   * the reconstructed root issue.
   */
  protected IssueSnapshotAdapter clusterRoot;
  protected boolean issueCreated;
  /**
   * Mask handed unchanged to every notificationIssueAnalyzer call in analyze().
   */
  protected int cumulativeMask;
  /**
   * Set in analyze() and read by appendSendJobs(), so analyze() must finish before jobs are built;
   * a cluster member is any issue in a duplicate cluster that is not its root.
   */
  protected boolean isDuplicateClusterRoot;
  protected boolean isDuplicateClusteMember;
  protected Iterable<EventNotificationAdapter> adapters;
  private String name;

  public DigestAnalyzerJob(Entity issue, Entity firstEvent, Entity lastEvent, Iterable<EventNotificationAdapter> adapters, boolean created, int cumulativeMask) {
    // The first event is passed as the job id, and the last event's author becomes the change
    // author used by shouldNotify().
    super(firstEvent, AssociationSemantics.<Entity>getToOne(lastEvent, "author"));
    this.issue = issue;
    this.firstEvent = firstEvent;
    this.lastEvent = lastEvent;
    this.adapters = adapters;
    this.issueCreated = created;
    this.cumulativeMask = cumulativeMask;
    isDuplicateClusterRoot = false;
    isDuplicateClusteMember = false;
  }

  @Override
  protected NotificationTasks analyze() {
    // The transient session is committed or aborted here only when this method opened it; an outer
    // session is left to its owner. wasException stays true if the checks throw, which aborts the
    // session.
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession();
    boolean wasException = true;
    try {
      if (EntityOperations.isRemoved(this.issue) || (Boolean) PrimitiveAssociationSemantics.get(this.issue, "deleted", Boolean.class, null)) {
        notificationLog.info(getLogName() + " didn't start since issue was removed");
        // A null result makes envelop() produce no parcel, so execute() logs that nothing was
        // created.
        return null;
      }
      wasException = false;
    } finally {
      if (ownsSession && session.isOpened()) {
        if (wasException) {
          session.abort();
        } else {
          session.commit();
        }
      }
    }
    final NotificationTasks tasks = new NotificationTasks();
    // Each reconstruction runs in a new transaction and reverts the session in finally, so the
    // historical issue state computed by EventMethods is discarded rather than committed.
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          Entity issueAfter = EventMethods.revertToStateAfter(DigestAnalyzerJob.this.issue, lastEvent);
          changedIssue = new IssueSnapshotAdapter(issueAfter);
          ((NotificationIssueAnalyzer) ServiceLocator.getBean("notificationIssueAnalyzer")).analyze(issueAfter, cumulativeMask, tasks);
          // The cluster flags are taken from the reconstructed state after lastEvent; the later
          // member pass relies on them being set here.
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(issueAfter, "Issue")).isInDuplicateCluster(issueAfter)) {
            isDuplicateClusterRoot = ((IssueImpl) DnqUtils.getPersistentClassInstance(issueAfter, "Issue")).isDuplicateRoot(issueAfter);
            isDuplicateClusteMember = !(isDuplicateClusterRoot);
          }
          if (isDuplicateClusterRoot) {
            clusterRoot = changedIssue;
            ((NotificationIssueAnalyzer) ServiceLocator.getBean("notificationIssueAnalyzer")).analyzeClusterMembers(issueAfter, cumulativeMask, tasks);
          }
        } finally {
          DnqUtils.getCurrentTransientSession().revert();
        }
      }
    });

    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Also analyzing the state before firstEvent adds recipients whose rules matched the issue
        // only before the change, such as a saved search the issue no longer matches; a newly
        // created issue has no earlier state.
        if (!(issueCreated)) {
          try {
            Entity issueBefore = EventMethods.revertToStateBefore(DigestAnalyzerJob.this.issue, firstEvent);
            ((NotificationIssueAnalyzer) ServiceLocator.getBean("notificationIssueAnalyzer")).analyze(issueBefore, cumulativeMask, tasks);
          } finally {
            DnqUtils.getCurrentTransientSession().revert();
          }
        }
      }
    });

    if (isDuplicateClusteMember) {
      _Txn.runNew(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          try {
            // The root is found from the current issue and then reverted to its state after the
            // same lastEvent.
            Entity root = EventMethods.revertToStateAfter(((IssueImpl) DnqUtils.getPersistentClassInstance(DigestAnalyzerJob.this.issue, "Issue")).getRootDuplicate(DigestAnalyzerJob.this.issue), lastEvent);
            clusterRoot = new IssueSnapshotAdapter(root);
            ((NotificationIssueAnalyzer) ServiceLocator.getBean("notificationIssueAnalyzer")).analyzeClusterRoot(root, cumulativeMask, tasks);
          } finally {
            DnqUtils.getCurrentTransientSession().revert();
          }
        }
      });
    }
    return tasks;
  }

  @Override
  protected void appendSendJobs(final Entity recepient, final CompositeReason reason, List<SendNotificationJob> parcel) {
    SendNotificationJob job;
    final int reasonMask = reason.getMask();
    final Iterable<EventNotificationAdapter> watchedEventAdapters;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(recepient);
      if (issueCreated) {
        // For a new issue, adapters triggered by NOTIFY_ON_ISSUE_UPDATE rules are dropped and the
        // notification filters are not consulted.
        watchedEventAdapters = Sequence.fromIterable(adapters).where(new IWhereFilter<EventNotificationAdapter>() {
          public boolean accept(EventNotificationAdapter it) {
            RuleType rt = it.getTriggeredRuleType();
            return RuleType.NOTIFY_ON_ISSUE_UPDATE != rt && rt.is(reasonMask) && it.getEvent().isVisible();
          }
        }).toListSequence();
      } else {
        watchedEventAdapters = Sequence.fromIterable(adapters).where(new IWhereFilter<EventNotificationAdapter>() {
          public boolean accept(final EventNotificationAdapter it) {
            // An event is kept when its rule type is in the recipient's reason mask, it is
            // visible, and no registered filter rejects it for this recipient.
            return it.getTriggeredRuleType().is(reasonMask) && it.getEvent().isVisible() && !(Sequence.fromIterable(((NotificationFilters) ServiceLocator.getBean("notificationFilters")).getFilters()).any(new IWhereFilter<NotificationFilter>() {
              public boolean accept(NotificationFilter filter) {
                return filter.reject(it.getEvent(), recepient);
              }
            }));
          }
        }).toListSequence();
      }
      // No matching events means no job for this recipient.
      if (Sequence.fromIterable(watchedEventAdapters).isEmpty()) {
        return;
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }

    WatchFolderReason clusterReason = null;
    // Cluster digests are considered only for issues in a duplicate cluster and only when the
    // recipient's profile enables duplicate cluster notifications.
    if (isDuplicateClusteMember || isDuplicateClusterRoot) {
      if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(recepient, "profile"), "enableDuplicateClusterNotifications", Boolean.class, null)) {
        clusterReason = findClusterReason(reason);
      }
    }

    // The change is stamped with lastEvent's timestamp and carries just the events this recipient
    // may see.
    final IssueChangeAdapter change = new IssueChangeAdapter(watchedEventAdapters, (Long) PrimitiveAssociationSemantics.get(lastEvent, "timestamp", null), firstEvent, lastEvent, changedIssue);

    if (clusterReason != null) {
      // The cluster digest describes the root issue and cites only the one cluster reason; it gets
      // a null change id, unlike the issue digest, which is keyed by getChangeId().
      CompositeReason briefReason = new CompositeReason(clusterReason);
      NotificationData data = ((ClusterDigestNotification) ServiceLocator.getBean("clusterDigestNotification")).createData(from, recepient, clusterRoot, change, briefReason);
      job = ((ClusterDigestNotification) ServiceLocator.getBean("clusterDigestNotification")).createSendJob(from, recepient, clusterRoot.getAdaptedIssue(), null, data);
    } else {
      NotificationData data = ((IssueDigestNotification) ServiceLocator.getBean("issueDigestNotification")).createData(from, recepient, changedIssue, change, reason);
      job = ((IssueDigestNotification) ServiceLocator.getBean("issueDigestNotification")).createSendJob(from, recepient, issue, getChangeId(), data);
    }

    ListSequence.fromList(parcel).addElement(job);
  }

  /**
   * Picks the reason tied to the cluster root. A reason whose issue id equals the root's id wins
   * at once; otherwise it takes the first reason met whose folder is named like the localized
   * "reported by me" saved search or the star tag; otherwise it returns null. E.g. a reason for a
   * member issue via the star tag followed by one for the root via any saved search returns the
   * latter.
   */
  private WatchFolderReason findClusterReason(CompositeReason reason) {
    String rootId = this.clusterRoot.getId();
    String byMe = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.reported_by_me.name", new Object[0]);
    String star = IssueTagImpl.getStar();
    WatchFolderReason notRootReason = null;
    for (WatchFolderReason folderReason : Sequence.fromIterable(reason.getReasons())) {
      if (folderReason.getIssueId().equals(rootId)) {
        return folderReason;
      }
      // Once a fallback is found, later reasons are scanned only for a root match.
      if (notRootReason != null) {
        continue;
      }
      String folderName = (String) PrimitiveAssociationSemantics.get(folderReason.getWatchFolder(), "name", String.class, IssueFolderImpl.getNullName());
      if (!(eq(folderName, byMe)) && !(eq(folderName, star))) {
        continue;
      }
      notRootReason = folderReason;
    }
    return notRootReason;
  }

  protected String getLogName() {
    // Built once and cached; e.g. issue id P-12 with event ids 7 and 9 gives "[IC_AJ:P-12:7#9]".
    if (name == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("[").append(CHANGED_ISSUE_PREFIX).append(":");
      sb.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)).append(":");
      sb.append(getChangeId()).append("]");
      name = sb.toString();
    }
    return name;
  }

  protected String getChangeId() {
    // First and last event ids joined by '#'; also passed to createSendJob for issue digests.
    return ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(firstEvent, "PersistentEvent")).getId(firstEvent) + "#" + ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(lastEvent, "PersistentEvent")).getId(lastEvent);
  }

  @Override
  protected void registerParcel(Iterable<SendNotificationJob> parcel) {
    // Registers the parcel under this event range; execute() calls it when the durability feature
    // flag is enabled.
    MergeReleaseMonitor.register(firstEvent, lastEvent, parcel);
  }

  // null-safe equality
  private static boolean eq(Object a, Object b) {
    // Two nulls are equal; a null never equals a non-null value.
    return a != null ? a.equals(b) : a == b;
  }
}
