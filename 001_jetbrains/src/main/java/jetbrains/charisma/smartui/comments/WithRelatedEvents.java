/*
 * Pairs each visible added issue comment with the visible non-comment events grouped around it,
 * walking merged event groups newest-first. A lazy iterator pulls one merge at a time from
 * MergeMethods, turns it into comment records through transform, and skips merges that yield none.
 * getCommentsWithEventsTail takes the first entries of that reversed stream and flips them back.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.charisma.event.MergeMethods;
import jetbrains.charisma.event.MergedEvents;
import jetbrains.charisma.eventDispatch.CommentsCategory;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class WithRelatedEvents {
  public WithRelatedEvents() {
  }
  /**
   * Takes at most size entries from the reversed stream and reverses them, so the result runs from
   * oldest to newest of the selected tail. Merges are only read until enough comments are found.
   */
  public static List<CommentWithEvent> getCommentsWithEventsTail(Entity $this, int size) {
    return ListSequence.fromList(Sequence.<CommentWithEvent>fromIterable(getReverseCommentsWithEvents($this)).take(size).toListSequence()).reversedList();
  }

  private static Iterable<CommentWithEvent> getReverseCommentsWithEvents(Entity $this) {
    // The merges are fetched once here; every iterator made by the returned Iterable walks this
    // same sequence.
    final Iterable<MergedEvents> merges = MergeMethods.getReverseMergedEvents($this);
    return new Iterable<CommentWithEvent>() {
      @Override
      public Iterator<CommentWithEvent> iterator() {
        return new Iterator<CommentWithEvent>() {
          private Iterator<MergedEvents> mergeIt = Sequence.fromIterable(merges).iterator();
          // Holds the records of the current merge; null means no merge with comments is active.
          private Iterator<CommentWithEvent> commentIt = null;

          public boolean hasNext() {
            // Advances to the next merge with comments before answering, so hasNext may consume
            // merges that produce nothing.
            findNextMergeWithComments();
            return commentIt != null && commentIt.hasNext();
          }

          public CommentWithEvent next() {
            if (!hasNext()) {
              throw new NoSuchElementException();
            }
            return commentIt.next();
          }

          public void remove() {
            throw new UnsupportedOperationException("Cannot remove comment with related changes");
          }

          public void findNextMergeWithComments() {
            if (commentIt == null || !(commentIt.hasNext())) {
              commentIt = null;
              while (commentIt == null && mergeIt.hasNext()) {
                MergedEvents merge = mergeIt.next();
                // True only for the final merge the sequence yields; for it, related events are
                // kept as null and non-comment events are ignored.
                boolean firstMerge = !(mergeIt.hasNext());
                commentIt = transform(merge, firstMerge);
              }
            }
          }
        };
      }

      // Returns null rather than an empty iterator so findNextMergeWithComments keeps looping to
      // the next merge.
      @Nullable
      private Iterator<CommentWithEvent> transform(MergedEvents merge, boolean first) {
        List<CommentWithEvent> populatedComments = ListSequence.fromList(new LinkedList<CommentWithEvent>());
        EventCategory cc = (CommentsCategory) ServiceLocator.getBean("commentsCategory");
        // no way to represent null in long type 
        long undefinedTimestamp = -1;
        Entity lastComment = null;
        // Related lists are null for the final merge, since its non-comment events are never
        // collected.
        List<Event> lastRelatedChanges = (first ? null : ListSequence.<Event>fromList(new ArrayList<Event>()));
        long lastCommentTimestamp = undefinedTimestamp;
        for (Event event : ListSequence.fromList(merge.getProxyEvents())) {
          EventCategory cat = event.getCategory();
          // Only the category bean is compared by reference; an ADD event there opens a new
          // comment, and the previous comment is stored with the events collected so far.
          if (cat == cc && EntityOperations.<Enum>equals(event.getType(), EventTypeImpl.ADD.get()) && event.isVisible()) {
            if (!(EntityOperations.<Entity>equals(lastComment, null))) {
              ListSequence.fromList(populatedComments).addElement(new CommentWithEvent(lastComment, lastRelatedChanges));
              lastRelatedChanges = (first ? null : ListSequence.<Event>fromList(new ArrayList<Event>()));
            }
            lastComment = (Entity) DnqUtils.cast(event.getTarget(), "IssueComment");
            lastCommentTimestamp = event.getTimestamp();
          } else if (!(first) && cat.getRenderer(event) != null && event.isVisible()) {
            // Events later than the current comment close it, then start a new list for the next
            // comment. Example: C1@10, X@10, Y@12, C2@15 gives C1 with [X] and C2 with [Y].
            if (lastCommentTimestamp != undefinedTimestamp && event.getTimestamp() > lastCommentTimestamp) {
              ListSequence.fromList(populatedComments).addElement(new CommentWithEvent(lastComment, lastRelatedChanges));
              lastComment = null;
              lastCommentTimestamp = undefinedTimestamp;
              lastRelatedChanges = ListSequence.<Event>fromList(new ArrayList<Event>());
            }
            ListSequence.fromList(lastRelatedChanges).addElement(event);
          }
        }
        // A comment still open at the end is stored; otherwise leftover events join the last
        // stored comment.
        if (!(EntityOperations.<Entity>equals(lastComment, null))) {
          ListSequence.fromList(populatedComments).addElement(new CommentWithEvent(lastComment, lastRelatedChanges));
        } else if (ListSequence.fromList(lastRelatedChanges).isNotEmpty() && ListSequence.fromList(populatedComments).isNotEmpty()) {
          // trailing related changes without a following comment are attached to the last collected comment 
          ListSequence.fromList(ListSequence.fromList(populatedComments).last().relatedEvents()).addSequence(ListSequence.fromList(lastRelatedChanges));
        }
        // Reversed so that, within one merge, the newest comment comes first, matching the
        // newest-first order across merges.
        return (ListSequence.fromList(populatedComments).isEmpty() ? null : ListSequence.fromList(populatedComments).reversedList().iterator());
      }
    };
  }
}
