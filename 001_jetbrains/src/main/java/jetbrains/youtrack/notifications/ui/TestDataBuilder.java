/*
 * Builds sample data for previewing notification templates: it picks a real project, issue,
 * comment and tag from the entity store and fills a NotificationData map with them plus fixed
 * placeholder values. Each entity getter caches its pick and re-queries only when the cached
 * entity is null or removed. The picks depend on each other: tag and comment on the issue, and the
 * issue on the project. Setting the project therefore does not reset an issue that is already
 * cached. The public create methods choose between a notification's own test data, event-based
 * data for an auxiliary template bound to an event category, and a universal map holding every
 * variable the templates may read; all three end by adding the two shared flags.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.accessData.IssueSnapshotAdapter;
import jetbrains.youtrack.notifications.controller.AuxiliaryTemplateDescriptorList;
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor;
import jetbrains.youtrack.notifications.main.IssueDigestNotification;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.main.NotificationData;

import webr.framework.controller.CentralManager;

public class TestDataBuilder {
  /**
   * Fixed credential and sender values, placed into universal data as password and fromEmail so
   * that account and mailbox templates have something to render.
   */
  private static final String TEST_PASSWORD = "1234567890";
  private static final String TEST_EMAIL = "test@notifications.example";
  /**
   * Mock error created in the constructor and never thrown; it only fills the exception variable
   * for error templates.
   */
  private Throwable exception;
  /**
   * Cached entity picks. Each getter re-queries when its field is null or its entity has been
   * removed, so a value set through a setter lasts until then.
   */
  private Entity _issue;
  private Entity _project;
  private Entity _comment;
  private Entity _tag;
  /**
   * Two localized lines joined with a newline, exposed as inReplyToMessageText.
   */
  private String _messageInReplyTo;


  private String message;
  /**
   * Flags copied into every data map by addSharedVariables as init_notification and
   * only_via_duplicate; the constructor sets both to false.
   */
  private boolean myInitialNotification;
  private boolean myOnlyViaDuplicate;

  public TestDataBuilder() {
    // Seeds the project with the first stored Project, or null when there are none.
    setProject(QueryOperations.isEmpty(QueryOperations.queryGetAll("Project")) ? null : QueryOperations.getFirst(QueryOperations.queryGetAll("Project")));
    // The issue is null when no Issue exists at all. Otherwise it is the first issue of the
    // project that is not a draft, not flagged deleted and readable by the current user, which is
    // still null if none qualifies.
    setIssue(QueryOperations.isEmpty(QueryOperations.queryGetAll("Issue")) ? null : QueryOperations.getFirst(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(_project, "issues"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it)) && !(PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, null)) && (((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isAccessible(Operation.READ, it));
      }
    })));

    // The localizer is looked up from the service locator at each use rather than held in a field.
    message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.Test_import_message");
    _messageInReplyTo = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.First_line_of_test_message_notification_generated_in_reply_to") + "\n"
      + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.second_line_of_test_message");

    setInitialNotification(false);
    setOnlyViaDuplicate(false);
    this.exception = new Exception(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.Moke_error_for_notification_templates_testing"));
  }

  /**
   * Lets the notification build its own test data from the current issue and user, then adds the
   * shared flags; an IllegalArgumentException from createTestData passes through.
   */
  public NotificationData createNotificationTestData(Notification notification) throws IllegalArgumentException {
    NotificationData data = notification.createTestData(getIssue(), CurrentUserResidence.getResident());
    addSharedVariables(data);
    return data;
  }

  /**
   * Picks the data set for an auxiliary template component, identified by its file name. A null
   * id, an id matching no descriptor, or a descriptor without an event category all fall back to
   * universal data; an id matching a descriptor with category C yields event-based data for C. A
   * missing issue is rejected first, since both branches read it.
   */
  public NotificationData createNotificationComponentTestData(final String id) throws IllegalArgumentException {
    if (EntityOperations.equals(getIssue(), null)) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.Test_issue_is_undefined"));
    }
    if (id != null) {
      AuxiliaryTemplateDescriptor desc = ListSequence.fromList(((AuxiliaryTemplateDescriptorList) ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()).findFirst(new IWhereFilter<AuxiliaryTemplateDescriptor>() {
        public boolean accept(AuxiliaryTemplateDescriptor it) {
          return nullSafeEquals(it.getFileName(), id);
        }
      });
      if (desc != null && desc.getEventCategory() != null) {
        return createEventBasedData(desc.getEventCategory(), CurrentUserResidence.getResident());
      }
    }
    return createUniversalData();
  }

  /**
   * Uses the first in-memory event of the issue whose category equals the requested one and for
   * which the category can create an adapter; without such an event it throws with the category
   * name. The adapter is created once in the filter and again when stored.
   */
  private NotificationData createEventBasedData(final EventCategory category, Entity user) throws IllegalArgumentException {
    IssueAdapter issueAdapter = new IssueSnapshotAdapter(getIssue());
    Event event = (Event) Sequence.fromIterable((Iterable<Event>) EventMethods.getInMemoryEvents(getIssue())).findFirst(new IWhereFilter<Event>() {
      public boolean accept(Event it) {
        return nullSafeEqualsOther(it.getCategory(), category) && category.createAdapter(it) != null;
      }
    });
    if (event == null) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.Test_issue_has_no_changes_for_{0}", category.getName()));
    }
    NotificationData data = new NotificationData(getIssue());
    data.set("issue", issueAdapter);
    data.set("event", category.createAdapter(event));
    data.set("to", user);
    data.set("from", user);
    // Inline CSS strings for the change table, which event templates read as variables.
    data.set("change_style", "width: 100%;");
    data.set("title_style", "width:116px; padding: 10px 0; vertical-align: top; color: #888888;");
    data.set("value_style", "padding: 10px 0;");
    addSharedVariables(data);
    return data;
  }

  /**
   * Fills every variable any template may read, so one map serves all component templates. It
   * requires a comment, and getComment finds one only when there is an issue.
   */
  private NotificationData createUniversalData() throws IllegalArgumentException {
    if (EntityOperations.equals(getComment(), null)) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataBuilder.{0}_does_not_have_any_comments_to_use_it_as_test_data", ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    }
    // The current user stands in for recipient, sender, new user and rule maintainer alike.
    Entity user = CurrentUserResidence.getResident();
    IssueAdapter issueAdapter = new IssueSnapshotAdapter(getIssue());
    NotificationData data = new NotificationData(getIssue());
    data.set("issue", issueAdapter);
    data.set("comment", getComment());
    data.set("project", getProject());
    data.set("tag", getTag());
    data.set("untag", false);
    data.set("unvote", false);
    data.set("votes", 1);
    data.set("to", user);
    data.set("from", user);
    data.set("exception", exception);
    data.set("message", message);
    data.set("fromEmail", TEST_EMAIL);
    data.set("newUser", user);
    data.set("password", TEST_PASSWORD);
    data.set("inReplyToMessageText", _messageInReplyTo);
    data.set("ruleMaintainer", user);
    // Exposes the mailbox constant divided by 60, so a constant of 300 becomes 5.
    data.set("minFetchingInterval", MailboxImpl.MIN_INTERVAL_BETWEEN_FETCHES_FOR_HOSTED_YOUTRACK / 60);
    data.set("role", "reporter");
    // Reason, change and header come from the digest notification bean, built from the same user,
    // issue adapter and issue.
    data.set("reason", ((IssueDigestNotification) ServiceLocator.getBean("issueDigestNotification")).createTestReason(user, issueAdapter));
    data.set("change", ((IssueDigestNotification) ServiceLocator.getBean("issueDigestNotification")).createTestChange(getIssue()));
    data.set("header", ((IssueDigestNotification) ServiceLocator.getBean("issueDigestNotification")).getHeader());
    addSharedVariables(data);
    return data;
  }

  /**
   * Called last on every path, so these two flags overwrite any values set earlier under the same
   * names.
   */
  private void addSharedVariables(NotificationData data) {
    data.set("init_notification", getInitialNotification());
    data.set("only_via_duplicate", getOnlyViaDuplicate());
  }

  public Entity getIssue() {
    // Re-selects from the project's issues with the same filter as the constructor; a null project
    // gives a null issue.
    if (EntityOperations.equals(_issue, null) || EntityOperations.isRemoved(_issue)) {
      _issue = (EntityOperations.equals(getProject(), null) ? null : QueryOperations.getFirst(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(getProject(), "issues"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isDraft(it)) && !(PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, null)) && (((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isAccessible(Operation.READ, it));
        }
      })));
    }
    return _issue;
  }

  public void setIssue(Entity value) {
    _issue = value;
  }

  public Entity getProject() {
    // Falls back to the first Project in the store, or null when none exists.
    if (EntityOperations.equals(_project, null) || EntityOperations.isRemoved(_project)) {
      _project = QueryOperations.getFirst(QueryOperations.queryGetAll("Project"));
    }
    return _project;
  }

  public void setProject(Entity value) {
    _project = value;
  }

  public Entity getComment() {
    // While there is no issue nothing is chosen, and the cached value is returned as it is.
    if ((EntityOperations.equals(_comment, null) || EntityOperations.isRemoved(_comment)) && !(EntityOperations.equals(getIssue(), null))) {
      // Only an issue with no comments at all triggers the store-wide search. If it has comments
      // but every one is deleted or inaccessible, the result is null.
      if (QueryOperations.isEmpty(AssociationSemantics.getToMany(getIssue(), "comments"))) {
        _comment = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("IssueComment")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            Entity sample = AssociationSemantics.getToOne(it, "issue");
            // Keeps comments that are not deleted (a missing flag counts as not deleted), that
            // belong to an issue that is neither deleted nor a draft, and that are accessible.
            return !(PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, false)) && !(PrimitiveAssociationSemantics.get(sample, "deleted", Boolean.class, null)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(sample, "Issue")).isDraft(sample)) && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
          }
        }));
      } else {
        // Uses the last-listed comment of the issue that is not deleted and is accessible.
        _comment = QueryOperations.getLast(Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(getIssue(), "comments"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, false)) && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(it);
          }
        }));
      }
    }
    return _comment;
  }

  public void setComment(Entity value) {
    _comment = value;
  }

  public Entity getTag() {
    if (EntityOperations.equals(_tag, null) || EntityOperations.isRemoved(_tag)) {
      // When there is no issue, or the issue has no explicit tags for the current user, any
      // visible tag in the store is used instead.
      if (EntityOperations.equals(getIssue(), null) || QueryOperations.isEmpty(((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).getExplicitTags(CurrentUserResidence.getResident(), getIssue()))) {
        _tag = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("IssueTag")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // Skips the star tag; a missing name is read as the folder null name before the
            // comparison.
            return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isVisibleFor(CurrentUserResidence.getResident(), it) && nullSafeNotEquals(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()), IssueTagImpl.getStar());
          }
        }));
      } else {
        // Takes the last explicit tag of the issue for the current user.
        _tag = QueryOperations.getLast(((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).getExplicitTags(CurrentUserResidence.getResident(), getIssue()));
      }
    }
    return _tag;
  }

  public void setTag(Entity value) {
    _tag = value;
  }

  public boolean getInitialNotification() {
    return myInitialNotification;
  }

  public void setInitialNotification(boolean value) {
    myInitialNotification = value;
  }

  public boolean getOnlyViaDuplicate() {
    return myOnlyViaDuplicate;
  }

  public void setOnlyViaDuplicate(boolean value) {
    myOnlyViaDuplicate = value;
  }

  /**
   * Returns true for two nulls and false when only one side is null; otherwise it defers to equals
   * on the left value.
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  /**
   * Same comparison as nullSafeEquals, used here for event categories.
   */
  private static boolean nullSafeEqualsOther(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  /**
   * Exact negation of nullSafeEquals: two nulls give false, and one null gives true.
   */
  private static boolean nullSafeNotEquals(Object left, Object right) {
    return (left != null ? !(left.equals(right)) : left != right);
  }
}
