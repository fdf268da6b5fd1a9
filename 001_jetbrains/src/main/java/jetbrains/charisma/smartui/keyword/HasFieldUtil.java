/*
 * Answers "has" queries for the predefined issue fields in two forms: filterHasField builds the
 * query of every issue that has the field, and matchesHasField tests a single issue. Both walk the
 * same chain of equality checks against PredefinedField constants and stop at the first match. Any
 * field the chain does not handle yields null. The tag and star cases depend on the tags owned by
 * the `me` entity, so their results differ per user.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

public class HasFieldUtil {
  public static Iterable<Entity> filterHasField(PredefinedField field, final Entity me) {
    // Collects the issues reachable through the "issues" link of every tag owned by me,
    // deduplicated because one issue may carry several of those tags.
    if (filterIsTag(field, PredefinedField.TAG)) {
      return QueryOperations.selectManyDistinct(IssueTagImpl.getTags(me), "issues");
    }
    if (filterIsStar(field, PredefinedField.STAR)) {
      // When me has no star tag, an empty Issue query is returned rather than a query on a null
      // link.
      Entity star = IssueTagImpl.getTag(me, IssueTagImpl.getStar(), false);
      return !(EntityOperations.equals(star, null)) ? QueryOperations.query(null, "Issue", new LinkEqual("tags", star)) : QueryOperations.<Entity>empty("Issue");
    }
    if (filterIsComments(field, PredefinedField.COMMENTS)) {
      // Keeps only comments not flagged deleted and maps them to their distinct owning issues, so
      // an issue with two live comments appears once.
      return QueryOperations.selectDistinct(QueryOperations.query(null, "IssueComment", new UnaryNot(new PropertyEqual("deleted", true))), "issue");
    }
    if (filterIsLinks(field, PredefinedField.LINKS)) {
      return IssueLinkPrototypeUtil.whereHasLinks(QueryOperations.queryGetAll("Issue"));
    }
    if (filterIsVotes(field, PredefinedField.VOTES)) {
      // The range starts at the next integer above 0 and is unbounded above, so it matches votes
      // >= 1 and an issue with 0 votes is excluded.
      return QueryOperations.query(null, "Issue", new PropertyRange("votes", PrimitiveAssociationSemantics.nextGreater(0, Integer.class), PrimitiveAssociationSemantics.positiveInfinity(Integer.class)));
    }
    if (filterIsAttachments(field, PredefinedField.ATTACHMENTS)) {
      return IssueImpl.getIssuesWithAttachments();
    }
    if (filterIsDescription(field, PredefinedField.DESCRIPTION)) {
      // Negating equality with null selects issues whose description property is set.
      return QueryOperations.query(null, "Issue", new UnaryNot(new PropertyEqual("description", (Comparable) null)));
    }
    if (filterIsVisibleTo(field, PredefinedField.VISIBLE_TO)) {
      return QueryOperations.query(null, "Issue", new UnaryNot(new LinkEqual("permittedGroup", null)));
    }

    // Null means this utility does not handle the field, which callers must tell apart from an
    // empty result.
    return null;
  }

  public static Boolean matchesHasField(PredefinedField field, Entity issue, final Entity me) {

    if (matchIsTag(field, PredefinedField.TAG)) {
      // Intersects me's tags with the issue's tags, so the issue matches when it carries at least
      // one of them, as the filter branch does.
      return !QueryOperations.isEmpty(QueryOperations.intersect(IssueTagImpl.getTags(me), AssociationSemantics.<Entity>getToMany(issue, "tags")));
    }
    if (matchIsStar(field, PredefinedField.STAR)) {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isStarred(issue);
    }
    if (matchIsComments(field, PredefinedField.COMMENTS)) {
      // Counts only comments not flagged deleted, consistent with the filter branch.
      return !QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.<Entity>getToMany(issue, "comments"), "IssueComment", new UnaryNot(new PropertyEqual("deleted", true))));
    }
    if (matchIsLinks(field, PredefinedField.LINKS)) {
      return !QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllLinkedIssues(issue));
    }
    if (matchIsVotes(field, PredefinedField.VOTES)) {
      // A positive vote count matches, the same threshold as the range in the filter branch.
      return ((Integer) PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null)).intValue() > 0;
    }
    if (matchIsAttachments(field, PredefinedField.ATTACHMENTS)) {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).hasAttachments(issue);
    }
    if (matchIsDescription(field, PredefinedField.DESCRIPTION)) {
      return PrimitiveAssociationSemantics.getBlobAsString(issue, "description") != null;
    }
    if (matchIsVisibleTo(field, PredefinedField.VISIBLE_TO)) {
      return !(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(issue, "permittedGroup"), null));
    }

    return null;
  }

  /**
   * All sixteen private helpers perform the same null-safe equality, true when both arguments are
   * null or a.equals(b).
   */
  private static boolean filterIsTag(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean filterIsStar(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean filterIsComments(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean filterIsLinks(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean filterIsVotes(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean filterIsAttachments(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean filterIsDescription(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean filterIsVisibleTo(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean matchIsTag(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean matchIsStar(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean matchIsComments(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean matchIsLinks(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean matchIsVotes(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean matchIsAttachments(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean matchIsDescription(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean matchIsVisibleTo(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
