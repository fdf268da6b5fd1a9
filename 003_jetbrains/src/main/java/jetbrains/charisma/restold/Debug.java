/*
 * Rebuilds a tree of comment proxies as persisted issue comments, walking replies depth-first so
 * each reply is created under the comment built from its parent proxy, with authors looked up by
 * name.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;

import java.util.List;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class Debug {

  public static void addSubComments(List<comment_Proxy> comments, Entity parent) {
    for (comment_Proxy comment : ListSequence.fromList(comments)) {
      Entity newComment = IssueCommentImpl.constructor(comment.text, UserImpl.findUser(comment.author), parent, false);
      // Null or empty reply lists end the recursion for that branch.
      if (comment.replies != null && ListSequence.fromList(comment.replies).count() > 0) {
        addSubComments(comment.replies, newComment);
      }
    }
  }
}
