/*
 * Builds and sends the digest notification for changes to issues in a duplicate cluster.
 * createData wraps one change in a ClusterNotificationData. createTestData builds a sample from
 * every duplicate in the test issue's cluster. createSendJob wraps the data in a job that renders
 * templates with the issue's project configuration. The data keeps the change list, so later jobs
 * can fold earlier ones into it before sending.
 */
package jetbrains.youtrack.notifications.cluster;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueChangeAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.main.IssueDigestNotification;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.main.NotificationData;
import jetbrains.youtrack.notifications.sending.NotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeaderImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusterDigestNotification extends IssueDigestNotification {
  /**
   * Shared by every instance; the header text is localized once, when the class is initialized,
   * through the "localizer" bean.
   */
  private static NotificationHeader CLUSTER_UPDATED = new NotificationHeaderImpl("UP_CL", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ClusterDigestNotification.Updated", new Object[]{}));

  public ClusterDigestNotification() {
    super();
  }

  public NotificationHeader getHeader() {
    return CLUSTER_UPDATED;
  }

  /**
   * The data must be a ClusterNotificationData, since it is cast when the job is built; any other
   * NotificationData subtype fails with ClassCastException.
   */
  public ClusterSendNotificationJob createSendJob(@Nullable final Entity from, @NotNull final Entity to, @Nullable final Entity issue, final String dataId, final NotificationData data) {
    if (to == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "to", "jetbrains/youtrack/notifications/cluster/ClusterDigestNotification", "createSendJob"));
    }
    return _Txn.eval(new _FunctionTypes._return_P0_E0<ClusterSendNotificationJob>() {
      public ClusterSendNotificationJob invoke() {
        // The job id comes from the data id, issue, sender and recipient, and is worked out inside
        // the _Txn.eval callback together with the job creation.
        String sendJobId = composeSendJobId(dataId, issue, from, to);
        // Inside the anonymous job, "this" is the job, so the notification is captured here so
        // that template ids come from this notification.
        final Notification self = ClusterDigestNotification.this;
        return new ClusterSendNotificationJob(sendJobId, from, to, issue, ClusterDigestNotification.this.getHeader(), (ClusterNotificationData) data) {
          protected String render(NotificationComponentType type) {
            // Only the email body gets the init_notification flag, set to the negation of the
            // job's alreadyNotified. Subject and Jabber renders leave it unchanged.
            if (type == NotificationComponentType.EMAIL_BODY) {
              data.set("init_notification", !alreadyNotified);
            }
            String templateId = self.getTemplateId(type);
            // The issue's project picks the FreeMarker configuration, so project-specific
            // templates apply to this issue.
            return ((NotificationTemplateRenderer) ServiceLocator.getBean("templateRenderer")).render(data.getRootMap(), templateId, AssociationSemantics.getToOne(issue, "project"));
          }
        };
      }
    });
  }

  public NotificationData createData(Entity from, Entity to, IssueAdapter issue, IssueChangeAdapter change, CompositeReason reason) {
    // A null issue adapter gives data with a null issue entity, not an exception.
    Entity adapted = issue == null ? null : issue.getAdaptedIssue();
    NotificationData data = new ClusterNotificationData(adapted, change);
    data.set("header", getHeader().getValue());
    data.set("from", from);
    data.set("to", to);
    data.set("issue", issue);
    data.set("reason", reason);
    data.set("only_via_duplicate", true);
    return data;
  }

  /**
   * Fails with IllegalArgumentException when the issue is null, is not in a duplicate cluster, or
   * has a cluster member with no persistent events.
   */
  public NotificationData createTestData(Entity issue, Entity to) throws IllegalArgumentException {
    if (EntityOperations.equals(issue, null)) {
      throw new IllegalArgumentException("Test issue is undefined");
    }
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isInDuplicateCluster(issue)) {
      throw new IllegalArgumentException("Test issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " is not in duplicate cluster");
    }
    // The data is built around the cluster's root duplicate, while the "issue" key still holds the
    // test issue that was passed in.
    Entity root = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getRootDuplicate(issue);
    List<IssueChangeAdapter> changes = ListSequence.fromList(new LinkedList<IssueChangeAdapter>());
    // Each member of the cluster adds one test change, in the order the cluster is iterated. One
    // member without events rejects the whole request.
    for (Entity duplicate : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicateCluster(issue))) {
      Iterable<Entity> events = EventMethods.getPersistentEvents(duplicate);
      if (QueryOperations.isEmpty(events)) {
        throw new IllegalArgumentException("Corrupted issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(duplicate) + " has no events");
      }
      ListSequence.fromList(changes).addElement(createTestChange(duplicate));
    }
    // Sender and reason both come from the first member's change, so a different cluster order
    // gives a different author and reason.
    IssueChangeAdapter firstChange = ListSequence.fromList(changes).first();
    NotificationData data = new ClusterNotificationData(root, changes);
    data.set("header", getHeader().getValue());
    data.set("from", firstChange.getAuthor());
    data.set("to", to);
    data.set("issue", issue);
    data.set("reason", createTestReason(to, firstChange.getIssue()));
    data.set("only_via_duplicate", true);
    return data;
  }
}
