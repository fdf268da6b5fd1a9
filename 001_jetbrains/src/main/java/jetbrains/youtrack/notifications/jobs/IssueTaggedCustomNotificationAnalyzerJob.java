/*
 * Notifies watchers when tags are added to or removed from an issue. One boolean chooses the tag
 * or untag rule type, the header and the template flag. The caller supplies the tagger as author
 * and the changed tags, and getIssueTags returns those tags. A recipient is notified only when the
 * issue's current tag state agrees with the direction of the change, for the tag the matching rule
 * watches.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

public class IssueTaggedCustomNotificationAnalyzerJob extends CustomNotificationAnalyzerJob {
  private static final String JOB_HEADER = "TA_IS";

  private final boolean untag;
  private Iterable<Entity> changedTags;

  public IssueTaggedCustomNotificationAnalyzerJob(Entity issue, Entity tagger, Iterable<Entity> changedTags, boolean untag) {
    super(issue);
    this.changedTags = changedTags;
    this.untag = untag;
    changesAuthor = tagger;
  }

  @Override
  public void execute() throws Throwable {
    _Txn.run(new _FunctionTypes._void_P0_E1<Throwable>() {
      public void invoke() throws Throwable {
        execute(untag ? RuleType.NOTIFY_ON_UNTAG : RuleType.NOTIFY_ON_TAG);
      }
    });
  }

  @Override
  protected Iterable<Entity> getIssueTags(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> isNotifiable, _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> collector) {
    // The predicate and collector arguments are not consulted; the result is the tag collection
    // passed to the constructor, as given.
    return changedTags;
  }

  @Override
  public final CharismaNotificationHeader getHeader(Entity to) {
    return untag ? CharismaNotificationHeader.ISSUE_UNTAGGED : CharismaNotificationHeader.ISSUE_TAGGED;
  }

  @Override
  protected void extendTemplateData(NotificationTemplateData data, Entity rule) {
    data.set("untag", untag);
    // The rule's watch folder is cast to IssueTag, so "tag" in the template is the tag the
    // matching rule watches, not every changed tag.
    data.set("tag", DnqUtils.cast(AssociationSemantics.<Entity>getToOne(rule, "watchFolder"), "IssueTag"));
  }

  @Override
  protected boolean reallyShouldNotify(Entity to, Entity rule) {
    boolean nowTagged = QueryOperations.contains(AssociationSemantics.<Entity>getToMany(nonHistoricalIssue, "tags"), DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(rule, "watchFolder"), "IssueTag"));
    // The check uses the issue as it is now. A tag job whose tag was removed again before analysis
    // sends nothing, and an untag job sends only if the tag is still absent.
    return (untag ? !nowTagged : nowTagged);
  }

  @Override
  public final NotificationTemplateRenderer getRenderer(Entity recepient) {
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("taggedIssueRenderer");
  }

  @Override
  public NotifiableChangeType getChangeType() {
    return NotifiableChangeType.TAGGING;
  }

  @Override
  public String getJobHeader() {
    return JOB_HEADER;
  }
}
