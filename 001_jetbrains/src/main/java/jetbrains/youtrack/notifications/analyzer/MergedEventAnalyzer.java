/*
 * Turns one merged pack of issue events into queued notification analysis. It adapts each event,
 * gathers the rule types they trigger into a mask, and queues one analyzer job for the whole pack
 * on the notifying analyzer processor. The job is the granular one when the deprecated
 * notification scheme is on and the digest one otherwise. Tag changes are handled apart, as one
 * tag job per added or removed tag that still exists.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.IssueCreatedCategory;
import jetbrains.charisma.eventDispatch.TagsCategory;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class MergedEventAnalyzer {
  public static void analyze(MergedEvents merged) {
    Entity issue = merged.getIssue();
    // Holds the last tags event in the pack; earlier tags events are overwritten and get no tag
    // jobs.
    Event tagEvent = null;
    boolean created = false;
    int cumulativeMask = 0;
    List<EventNotificationAdapter> adapters = ListSequence.fromList(new ArrayList<EventNotificationAdapter>());
    for (Event event : Sequence.fromIterable(merged.getUnsafeEvents())) {
      EventCategory category = event.getCategory();
      if (category == (TagsCategory) ServiceLocator.getBean("tagsCategory")) {
        tagEvent = event;
      }
      // created becomes true if any event in the pack is an issue-created one, whatever its
      // position.
      if (!created && category == (IssueCreatedCategory) ServiceLocator.getBean("issueCreatedCategory")) {
        created = true;
      }
      // Events whose category yields no adapter are left out of both the adapter list and the
      // mask.
      EventNotificationAdapter adapter = category.createAdapter(category.createProxyEvent(event));
      if (adapter != null) {
        RuleType rt = adapter.getTriggeredRuleType();
        // Each rule type triggered by an adapter is switched on in the mask, and adapters with no
        // rule type leave the mask as it is.
        cumulativeMask = (rt == null) ? cumulativeMask : rt.set(cumulativeMask, true);
        ListSequence.fromList(adapters).addElement(adapter);
      }
    }
    if (created) {
      // a newly created issue is not reported as updated
      cumulativeMask = RuleType.NOTIFY_ON_ISSUE_UPDATE.set(cumulativeMask, false);
    }
    // Read once, so the main job and every tag job follow the same notification scheme.
    boolean deprecated = (Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationManagement")), "useDeprecatedNotificationScheme", Boolean.class, null);
    Entity firstEvent = merged.getFirstEvent();
    Entity lastEvent = merged.getLastEvent();

    DigestAnalyzerJob issueChangeAnalyzerJob = deprecated ?
        new GranularAnalyzerJob(issue, firstEvent, lastEvent, adapters, created, cumulativeMask) :
        new DigestAnalyzerJob(issue, firstEvent, lastEvent, adapters, created, cumulativeMask);

    ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).
        queue(issueChangeAnalyzerJob);

    if (tagEvent != null) {
      Entity author = merged.getAuthor();
      long timestamp = tagEvent.getTimestamp();
      // Added tags that have since been deleted are skipped. Each remaining tag gets its own job
      // flagged false, while removed tags below use true, and both kinds use the tag event's time
      // and the pack's author.
      for (Entity tag : Sequence.fromIterable(tagEvent.getAddedLinks()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !EntityOperations.isRemoved(it);
        }
      })) {
        TagAnalyzerJob addedTagAnalyzerJob = deprecated ?
            new DeprecatedTagAnalyzerJob(issue, firstEvent, DnqUtils.cast(tag, "IssueTag"), author, timestamp, false) :
            new TagAnalyzerJob(issue, firstEvent, DnqUtils.cast(tag, "IssueTag"), author, timestamp, false);
        ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).
            queue(addedTagAnalyzerJob);
      }

      for (Entity tag : Sequence.fromIterable(tagEvent.getRemovedLinks()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !EntityOperations.isRemoved(it);
        }
      })) {
        TagAnalyzerJob removedTagAnalyzerJob = deprecated ?
            new DeprecatedTagAnalyzerJob(issue, firstEvent, DnqUtils.cast(tag, "IssueTag"), author, timestamp, true) :
            new TagAnalyzerJob(issue, firstEvent, DnqUtils.cast(tag, "IssueTag"), author, timestamp, true);
        ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("notifyingAnalyzerJobProcessor")).
            queue(removedTagAnalyzerJob);
      }
    }
  }
}
