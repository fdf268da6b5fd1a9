/*
 * Base type for one kind of notification. A subclass supplies its header, its test data and its
 * variable names. The id and localization keys are set after construction. setGroups registers the
 * notification with each group it belongs to. send builds a SendNotificationJob inside a
 * transaction and schedules it. The job renders each component later from the template named by
 * getTemplateId and the shared NotificationData. Job ids are composed from header alias, data id,
 * issue id and entity ids, so the same inputs always produce the same id.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.IssueAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.sending.NotificationHeader;
import jetbrains.youtrack.notifications.sending.SendNotificationJob;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Notification {
  private static final String FREEMARKER_TEMPLATE_EXTENSION = ".ftl";
  /**
   * Separates the blocks of a send job id; see composeSendJobId.
   */
  public static final String ID_BLOCK_DELIMITER = ":";
  /**
   * Sits only between the sender and the recipient ids in a send job id.
   */
  public static final String ID_ENTITY_DELIMITER = "#";
  private String myId;
  private String myL10n_title_id;
  private String myL10n_description_id;

  public Notification() {
  }

  public void setGroups(Iterable<NotificationGroup> groups) {
    Sequence.fromIterable(groups).visitAll(new IVisitor<NotificationGroup>() {
      public void visit(NotificationGroup it) {
        it.add(Notification.this);
      }
    });
  }

  /**
   * The transaction is needed because the job id reads the issue's id and the entities' id
   * strings. The returned job renders lazily: render runs per component type after creation,
   * reading the same data object the caller passed. Changes the caller makes to that data before
   * rendering are therefore visible.
   */
  public SendNotificationJob createSendJob(@Nullable final Entity from, @NotNull final Entity to, @Nullable final Entity issue, final String dataId, final NotificationData data) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<SendNotificationJob>() {
      public SendNotificationJob invoke() {
        String sendJobId = composeSendJobId(dataId, issue, from, to);
        final Notification self = Notification.this;
        return new SendNotificationJob(sendJobId, from, to, issue, getHeader()) {
          @Override
          protected String render(NotificationComponentType type) {
            String templateId = self.getTemplateId(type);
            // With no issue there is no project to scope rendering to, so the renderer is called
            // without one.
            if (EntityOperations.equals(issue, null)) {
              // return string not affected by user's context
              return ((NotificationTemplateRenderer) ServiceLocator.getBean("templateRenderer")).render(data.getRootMap(), templateId);
            } else {
              // Only the email body gets the init flag, set to the negation of alreadyNotified
              // inherited from the job. Because data is shared, the flag stays in the map for
              // later renders too.
              if (type == NotificationComponentType.EMAIL_BODY) {
                data.set(NotificationData.INIT_NOTIFICATION_REFERENCE, !alreadyNotified);
              }
              // return string rendered in the context of the issue's project
              return ((NotificationTemplateRenderer) ServiceLocator.getBean("templateRenderer")).render(data.getRootMap(), templateId, AssociationSemantics.<Entity>getToOne(issue, "project"));
            }
          }
        };
      }
    });
  }

  public void send(@Nullable Entity from, @NotNull Entity to, @Nullable Entity issue, final String dataId, final NotificationData data) {
    // create send job and schedule it
    createSendJob(from, to, issue, dataId, data).schedule();
  }

  /**
   * Example: alias "a", dataId "d", an issue, sender and recipient give
   * "a:d:<issueId>:<fromId>#<toId>". With only a recipient it gives "a:<toId>". Each optional
   * block is dropped together with its own delimiter.
   */
  protected String composeSendJobId(@Nullable final String dataId, @Nullable Entity issue, @Nullable Entity from, @NotNull Entity to) {
    // format: alias:[dataId:][issueId:][from#]to
    StringBuilder sb = new StringBuilder();
    sb.append(getHeader().getAlias()).append(ID_BLOCK_DELIMITER);
    if (dataId != null) {
      sb.append(dataId).append(ID_BLOCK_DELIMITER);
    }
    if (!EntityOperations.equals(issue, null)) {
      sb.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)).append(ID_BLOCK_DELIMITER);
    }
    if (!EntityOperations.equals(from, null)) {
      sb.append(from.toIdString()).append(ID_ENTITY_DELIMITER);
    }
    sb.append(to.toIdString());
    return sb.toString();
  }

  /**
   * Starts the template model with the application info from the NotificationData constructor. It
   * adds the header value under "header", plus "wiki" when the issue is not null.
   */
  public NotificationData createEmptyContextData(Entity issue) {
    NotificationData data = new NotificationData(issue);
    data.set(NotificationData.HEADER_REFERENCE, getHeader().getValue());
    return data;
  }

  /**
   * Generates test notification data for the specified issue and recipient.
   */
  public abstract NotificationData createTestData(Entity issue, Entity to) throws IllegalArgumentException;

  public abstract NotificationHeader getHeader();

  public abstract Set<String> getAvailableVariables();

  /**
   * Builds a sample reason for test sends. It takes at most one "assigned to me" saved-search rule
   * and at most one tag rule from the recipient's watch rules, each tied to the target issue's id.
   * If neither exists, the reason is empty.
   */
  public CompositeReason createTestReason(Entity to, IssueAdapter targetIssue) {
    final CompositeReason reason = new CompositeReason();
    // The saved search is matched by its localized name, so the rule is found only if the folder
    // name equals the current localization of that message key.
    Entity savedSearchRule = QueryOperations.getFirst(QueryOperations.query(
        AssociationSemantics.<Entity>getToMany(to, "watchRules"),
        "WatchRule",
        new LinksEqualDecorator("watchFolder", new PropertyEqual("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.assigned_to_me.name")), "WatchFolder"))
    );
    if (!EntityOperations.equals(savedSearchRule, null)) {
      reason.add(savedSearchRule, targetIssue.getId());
    }
    // The first watch rule whose watch folder is an IssueTag, in the order the association yields
    // them.
    final Entity tagRule = QueryOperations.getFirst(
        Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(to, "watchRules"))
            .where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return DnqUtils._instanceOf(AssociationSemantics.<Entity>getToOne(it, "watchFolder"), "IssueTag");
              }
            })

    );
    if (!EntityOperations.equals(tagRule, null)) {
      reason.add(tagRule, targetIssue.getId());
    }
    return reason;
  }


  /**
   * Example: id "n" and a type whose suffix is "_s" give "n_s.ftl".
   * NotificationGroup.getAllFreemarkerIds builds its set from this.
   */
  public String getTemplateId(NotificationComponentType type) {
    return getId() + type.suffix() + FREEMARKER_TEMPLATE_EXTENSION;
  }

  /**
   * A prefix test against the id, matching names built by getTemplateId for any component type.
   */
  public boolean hasTemplate(String freemarkerId) {
    return freemarkerId.startsWith(getId());
  }

  /**
   * The title and description are resolved through the localizer on each call, so they follow the
   * current locale rather than being cached.
   */
  public String getTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getL10n_title_id());
  }

  public String getDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getL10n_description_id());
  }

  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  private String getL10n_title_id() {
    return myL10n_title_id;
  }

  public void setL10n_title_id(String value) {
    myL10n_title_id = value;
  }

  private String getL10n_description_id() {
    return myL10n_description_id;
  }

  public void setL10n_description_id(String value) {
    myL10n_description_id = value;
  }
}
