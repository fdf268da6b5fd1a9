/*
 * Keeps a per-session list of recently viewed issues, gathers all comments and nested replies for
 * sets of issues, sorts issues by project short name and number, and builds issue-ID autocomplete
 * suggestions. The recent list lives in a session field created on first access; addRecentIssue
 * puts the newest issue at the head and getRecentIssues hides that head. Comment collection
 * recurses through replies, unioning query results level by level. Suggestions pass from a
 * prefix-tree lookup through readability, draft and matcher filtering into SuggestItem conversion.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Collections;
import java.util.LinkedList;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IssueIdProjectMatcher;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;

public class IssueService {
  /**
   * Upper bound on stored recent issues; eviction happens only once the list holds exactly this
   * many.
   */
  private static final int RECENT_ISSUES_SIZE = 20;

  /**
   * Creates and stores the list on first call; later callers mutate that same instance, so changes
   * persist without writing the field again.
   */
  private static LinkedList<Entity> getRecentIssuesInternal() {
    LinkedList<Entity> re = (LinkedList<Entity>) BaseApplication.getSessionField("recentIssues", true);
    if (re == null) {
      re = new LinkedList<Entity>();
      BaseApplication.setSessionField("recentIssues", re, true);
    }
    return re;
  }

  public static Iterable<Entity> getRecentIssues() {
    LinkedList<Entity> re = getRecentIssuesInternal();
    // drop current issue
    if (re.size() > 0) {
      // Copies before removing so the session list keeps its head, the current issue; an empty
      // list is returned unchanged.
      re = new LinkedList<Entity>(re);
      re.removeFirst();
    }
    return re;
  }

  /**
   * Entries stay unique: a known issue moves to the front, otherwise at 20 entries the oldest
   * (last) is dropped before the new one is added, keeping the size at 20.
   */
  public static void addRecentIssue(Entity issue) {

    LinkedList<Entity> re = getRecentIssuesInternal();
    if (re.contains(issue)) {
      re.remove(issue);
      re.addFirst(issue);
    } else {
      if (re.size() == RECENT_ISSUES_SIZE) {
        re.removeLast();
      }
      re.addFirst(issue);
    }
  }

  public static Iterable<Entity> commentsToIssuesAssignedByUser(Entity assignedToWhom) {
    // Selects issues whose reporter link equals the given entity and collects their comments.
    return getAllComments(QueryOperations.query(null, "Issue", new LinkEqual("reporter", assignedToWhom)));
  }

  /**
   * Returns all comments to a set of issues, including all comment replies.
   */
  public static Iterable<Entity> getAllComments(Iterable<Entity> issues) {
    // Empty IssueComment query gives the unions a starting value when issues is empty.
    Iterable<Entity> result = QueryOperations.empty("IssueComment");
    for (Entity issue : Sequence.fromIterable(issues)) {
      result = getAllComments(result, AssociationSemantics.<Entity>getToMany(issue, "comments"));
    }
    return result;
  }

  /**
   * Unions the given comments, then recurses into each one's replies; recursion stops at comments
   * with no replies. Example: comment A with reply B yields union(A), then union(B), then nothing
   * more from B.
   */
  public static Iterable<Entity> getAllComments(Iterable<Entity> result, Iterable<Entity> visited) {
    result = QueryOperations.union(result, visited);
    for (Entity comment : Sequence.fromIterable(visited)) {
      result = getAllComments(result, AssociationSemantics.<Entity>getToMany(comment, "replies"));
    }
    return result;
  }

  public static Iterable<Entity> getIssuesSortedByKey(Iterable<Entity> issues, boolean sort) {
    // The inner query sorts by numberInProject and the outer one by the project's shortName; sort
    // sets the direction of both.
    return QueryOperations.query(QueryOperations.query(issues, "Issue", new SortByProperty(null, "numberInProject", sort)), "Issue", new SortByLinkProperty(null, "Project", "shortName", "project", sort));
  }

  public static Iterable<SuggestItem> getIssueSuggestions(final String query0, final Iterable<Entity> projects, final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> matcher) {
    final Wrappers._T<String> query = new Wrappers._T<String>(query0);
    // Null or blank input becomes an empty string, so the prefix lookup never gets null.
    query.value = StringUtils.defaultString(trimNullable(query.value));
    // Accepts values that are not project matchers, or whose project is among the given projects.
    final class IssueSuggestionPredicate implements IPredicate<IFieldValue> {
      public boolean matches(IFieldValue filterField) {
        IssueIdProjectMatcher projectMatcher = asInstanceOf(filterField, IssueIdProjectMatcher.class);
        return projectMatcher == null || QueryOperations.contains(projects, projectMatcher.getProject());
      }
    }
    Wrappers._T<IPredicate<IFieldValue>> predicate = new Wrappers._T<IPredicate<IFieldValue>>(null);
    // The predicate stays null when projects is null or empty.
    if (projects != null && !QueryOperations.isEmpty(projects)) {
      predicate.value = new IssueSuggestionPredicate();
    }
    final Context context = new Context();
    // Used as the end of the replaced range in each suggestion; 0 for an empty query.
    final int queryLength = isNotEmpty(query.value) ? query.value.length() : 0;
    Iterable<SuggestItem> filtered = Sequence.fromIterable(((PrefixTrees) ServiceLocator.getBean("prefixTrees")).read("ISSUE_ID", new _FunctionTypes._return_P1_E0<Iterable, PrefixIterable>() {
      public Iterable invoke(PrefixIterable prefixTree) {
        if (prefixTree != null) {
          PrefixIterator<IFieldValue> iterator = prefixTree.prefixIterator();
          // If the query text has no path in the tree, move fails and no suggestions come back.
          if (iterator.move(new CharSequenceIterable(query.value))) {
            return iterator.getDescendantValues(predicate.value);
          }
        }
        return Collections.emptyList();
      }
    })).where(new IWhereFilter<IFieldValue>() {
      public boolean accept(IFieldValue it) {
        Entity issue = DnqUtils.<Entity>cast(it.getFieldValue(), "Issue");
        // Keeps only issues readable by the current user, not drafts, and accepted by matcher when
        // one is given.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), issue) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) && (matcher == null || matcher.invoke(issue));
      }
    }).select(new ISelector<IFieldValue, SuggestItem>() {
      public SuggestItem select(IFieldValue it) {
        return it.getSuggestion(context, query.value, 0, queryLength);
      }
    });
    return filtered;
  }

  public static String trimNullable(String str) {
    return str == null ? null : str.trim();
  }

  private static <T> T asInstanceOf(Object candidate, Class<T> type) {
    // Returns null instead of throwing when candidate is not of the type, which the predicate
    // treats as a match.
    return type.isInstance(candidate) ? (T) candidate : null;
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
