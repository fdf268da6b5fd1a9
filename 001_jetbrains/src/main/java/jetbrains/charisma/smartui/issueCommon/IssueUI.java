/*
 * Pairs an issue's history with its comments for display. getStates lists each merged history
 * snapshot followed by the live issue. Both public methods walk consecutive pairs of that list and
 * render each pair through a renderer the caller supplies. isRelated decides which comments go
 * with which pair, by author and creation time. One method is keyed by change and may attach
 * several comments to a change; the other is keyed by comment and attaches at most one change.
 */
package jetbrains.charisma.smartui.issueCommon;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import comments.CompositeCommentItem;
import java.util.ArrayList;
import java.util.List;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueChangeUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor;

/**
 * The history of an issue for its page: each burst of edits (see IssueImpl.getMergedHistory) as
 * one change, rendered from the state before it to the state after it, together with the comments
 * written in it.
 */
public class IssueUI {
  private IssueUI() {
  }

  /**
   * The changes, oldest first, each with the comments its author wrote while making it.
   */
  public static Iterable<CompositeHistoryItem> getHistoryWithRelatedComments(Entity issue, _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Entity> renderer) {
    // With two snapshots h1 and h2, states is [h1, h2, issue], and the loop renders the pairs (h1,
    // h2) and (h2, issue), giving at most two items. An issue with no history gives one state and
    // an empty result.
    List<Entity> states = getStates(issue);
    List<Entity> comments = Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsSorted(issue)).toListSequence();
    List<CompositeHistoryItem> result = new ArrayList<CompositeHistoryItem>();
    for (int i = 1; i < states.size(); i++) {
      Entity previous = states.get(i - 1);
      Entity next = states.get(i);
      String change = renderer.invoke(previous, next, issue);
      // Pairs whose rendered change IssueChangeUtil counts as empty are dropped, so a comment that
      // matches only such a pair does not appear in this result.
      if (IssueChangeUtil.changeIsEmpty(change)) {
        continue;
      }
      Long time = updated(next);
      Entity updater = updatedBy(next);
      List<Entity> related = new ArrayList<Entity>();
      for (Entity comment : comments) {
        // Every comment is checked against every kept change. Windows with the same author overlap
        // by the wait allowance in isRelated, so one comment can be listed under two changes.
        if (isRelated(comment, updated(previous), time, updater)) {
          related.add(comment);
        }
      }
      result.add(new CompositeHistoryItem(change, time, updater, related));
    }
    return result;
  }

  /**
   * The comments, oldest first, each with the change its author made while writing it, or null.
   */
  public static Iterable<CompositeCommentItem> getCommentsWithRelatedChanges(Entity issue, _FunctionTypes._return_P3_E0<? extends IssueHistoryItem, ? super Entity, ? super Entity, ? super Entity> renderer) {
    List<Entity> states = getStates(issue);
    List<CompositeCommentItem> result = new ArrayList<CompositeCommentItem>();
    for (Entity comment : Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCommentsSorted(issue))) {
      Entity author = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getAuthor(comment);
      IssueHistoryItem change = null;
      // The search stops at the first related pair whose rendered item is not empty. A related
      // pair with an empty item leaves change null, so later pairs are still tried.
      for (int i = 1; i < states.size() && change == null; i++) {
        Entity previous = states.get(i - 1);
        Entity next = states.get(i);
        if (isRelated(comment, updated(previous), updated(next), updatedBy(next))) {
          IssueHistoryItem item = renderer.invoke(previous, next, issue);
          change = (IssueChangeUtil.itemIsEmpty(item) ? null : item);
        }
      }
      // Every accessible comment yields one item, with change null when no pair matched.
      result.add(new CompositeCommentItem(comment, created(comment), change, author));
    }
    return result;
  }

  /**
   * The state after each burst of edits, ending with the issue as it is.
   */
  private static List<Entity> getStates(Entity issue) {
    // The merged history is copied into a new list before the issue is appended, so the list
    // returned by getMergedHistory is not changed. The live issue is the final state.
    List<Entity> states = new ArrayList<Entity>(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getMergedHistory(issue));
    states.add(issue);
    return states;
  }

  /**
   * A comment goes with a change when the change's author wrote it after the previous change and
   * no later than the time a notification waits for more edits after the change.
   */
  private static boolean isRelated(Entity comment, Long from, Long to, Entity updater) {
    Long created = created(comment);
    // A comment is ruled out at once if its creation time is missing, if the end time is missing,
    // or if its author differs from the updater.
    if (created == null || to == null || !(EntityOperations.equals(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getAuthor(comment), updater))) {
      return false;
    }
    // With from at 1000, to at 5000 and a wait of 2000, comments created from 1001 through 7000
    // match, while those created at 1000 or 7001 do not. A null from removes the lower bound,
    // which happens when the earlier snapshot has no update time.
    return (from == null || created > from) && created <= to + NotificationJobProcessor.getTimeToWaitBeforeSend();
  }

  private static Long created(Entity comment) {
    return (Long) PrimitiveAssociationSemantics.get(comment, "created", Long.class, null);
  }

  private static Long updated(Entity state) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(state, "Issue")).getHistoryUpdated(state);
  }

  private static Entity updatedBy(Entity state) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(state, "Issue")).getHistoryUpdatedBy(state);
  }
}
