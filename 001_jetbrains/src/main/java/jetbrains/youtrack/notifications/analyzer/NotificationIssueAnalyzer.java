/*
 * Collects notification tasks for an issue by matching it against watch rules on its tags and on
 * saved searches. For duplicate clusters, it also matches against the star-tag and reported-by-me
 * rules of the cluster's other members. Each public entry point fills a NotificationTasks supplied
 * by the caller, and each hit is recorded with its rule and the id of the issue that caused it.
 * Tag, saved-search and star-tag rules are kept only when their mask is nonzero and overlaps the
 * cumulative mask, their owner may read the issue, and, outside the plain analyze path, the
 * owner's profile enables duplicate cluster notifications. Saved searches are parsed and evaluated
 * under temporary server principals, which are unset in finally blocks.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.MeUserAnalyzer;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.ByteUtil;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationIssueAnalyzer {

  /**
   * Shared warning log for saved searches whose query fails to parse; logParserErrors writes to
   * it.
   */
  public static final Log analyzerErrorLog = LogFactory.getLog("analyzer_errors");

  /**
   * Parses saved-search query text; one instance serves every saved search this analyzer visits.
   */
  private final Parser parser;

  public NotificationIssueAnalyzer(Parser parser) {
    this.parser = parser;
  }

  /**
   * Reads the rule's mask and combines it with the cumulative mask through ByteUtil.and; any
   * nonzero result counts as a match.
   */
  private boolean match(Entity rule, int cumulativeMask) {
    return ByteUtil.and(((Integer) PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null)).intValue(), cumulativeMask) != 0;
  }

  /**
   * Entry point for an ordinary issue. Passing true as notClusterRoot lets tag and saved-search
   * rules through without reading the owner's duplicate cluster setting. Tag rules are collected
   * before saved searches, and both go into the same tasks.
   */
  public void analyze(final Entity issue, final int cumulativeMask, final NotificationTasks tasks) {
    analyzeIssueTags(issue, cumulativeMask, tasks, true);
    analyzeSavedSearches(issue, cumulativeMask, tasks, true);
  }

  /**
   * Runs the same two passes for the root of a duplicate cluster, but with notClusterRoot false,
   * so only rules whose owner's profile enables duplicate cluster notifications are added.
   */
  public void analyzeClusterRoot(final Entity root, final int cumulativeMask, final NotificationTasks tasks) {
    analyzeIssueTags(root, cumulativeMask, tasks, false);
    analyzeSavedSearches(root, cumulativeMask, tasks, false);
  }

  /**
   * Walks the root's duplicate cluster and records rules from the other members, each reported
   * with that member's id rather than the root's. Two sources are checked per member: the watch
   * rules on its star tag, and the reporter's rule in the folder named by the localized
   * reported-by-me message.
   */
  public void analyzeClusterMembers(final Entity root, final int cumulativeMask, final NotificationTasks tasks) {
    // The name is fetched once through the localizer, so folders are compared by the localized
    // text.
    final String byMe = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.reported_by_me.name", new Object[0]);
    final IssueImpl rootImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(root, "Issue");
    for (Entity duplicate : Sequence.fromIterable(rootImpl.getDuplicateCluster(root))) {
      // Skips the root itself and any member flagged deleted; the root's own rules are what
      // analyzeClusterRoot examines.
      if (nullSafeEquals(duplicate, root) || (Boolean) PrimitiveAssociationSemantics.get(duplicate, "deleted", Boolean.class, null)) continue;
      final String duplicateId = (((IssueImpl) DnqUtils.getPersistentClassInstance(duplicate, "Issue"))).getId(duplicate);
      // Only the member's tags named by IssueTagImpl.getStar() are queried, and each of their
      // watch rules must pass the filter below.
      Iterable<Entity> rules = Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(duplicate, "tags"), "IssueTag", new PropertyEqual("name", IssueTagImpl.getStar()))).translate(new ITranslator2<Entity, Entity>() {
        public Iterable<Entity> translate(Entity tag) {
          return Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity rule) {
              // Read access is tested against the root, not the duplicate, and the owner's
              // duplicate cluster flag is required whichever caller arrives here.
              return ((Integer) PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null)).intValue() != 0 && (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(rule, "owner"), "profile"), "enableDuplicateClusterNotifications", Boolean.class, null) && match(rule, cumulativeMask) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).isVisible(rule) && rootImpl.isAccessible(Operation.READ, AssociationSemantics.getToOne(rule, "owner"), root);
            }
          });
        }
      });
      Sequence.fromIterable(rules).visitAll(new IVisitor<Entity>() {
        public void visit(Entity rule) {
          tasks.add(rule, duplicateId);
        }
      });
      // Takes the first of the reporter's watch rules whose folder carries the localized
      // reported-by-me name, or null when there is none.
      Entity tagRule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(duplicate, "reporter"), "watchRules"), "WatchRule", new LinksEqualDecorator("watchFolder", new PropertyEqual("name", byMe), "WatchFolder")));
      // This rule is added only if it exists, its owner's profile enables duplicate cluster
      // notifications and its mask matches.
      if (!EntityOperations.equals(tagRule, null) && (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(tagRule, "owner"), "profile"), "enableDuplicateClusterNotifications", Boolean.class, null) && match(tagRule, cumulativeMask)) {
        tasks.add(tagRule, duplicateId);
      }

    }
  }

  /**
   * Adds every watch rule on every tag of the issue that passes the filter, each with the issue's
   * own id. When notClusterRoot is true the || short-circuits, so the owner's profile flag is
   * never read.
   */
  private void analyzeIssueTags(final Entity issue, final int cumulativeMask, final NotificationTasks tasks, final boolean notClusterRoot) {
    final String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    Sequence.fromIterable(AssociationSemantics.getToMany(issue, "tags")).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity tag) {
        return Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity rule) {
            return ((Integer) PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null)).intValue() != 0 && (notClusterRoot || (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(rule, "owner"), "profile"), "enableDuplicateClusterNotifications", Boolean.class, null)) && match(rule, cumulativeMask) && ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).isVisible(rule) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, AssociationSemantics.getToOne(rule, "owner"), issue);
          }
        });
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity rule) {
        tasks.add(rule, id);
      }
    });
  }

  /**
   * Evaluates saved searches that have at least one watch rule. Each is parsed as its owner, and
   * if parsing is clean, each surviving rule is confirmed by running the parsed query against the
   * issue as that rule's owner. Searches with parse errors are logged and add no tasks.
   */
  private void analyzeSavedSearches(final Entity issue, final int cumulativeMask, final NotificationTasks tasks, final boolean notClusterRoot) {
    final String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    // distinct keeps each saved query to a single pass.
    for (Entity savedQuery : Sequence.fromIterable(QueryOperations.distinct(QueryOperations.query(null, "SavedQuery", new LinkNotNull("watchRules"))))) {
      // skip saved searches with no rule matching the mask
      if (EntityOperations.equals(QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(savedQuery, "watchRules")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return match(it, cumulativeMask);
        }
      })), null)) continue;

      final String query = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery);
      // The holder lets the anonymous selector in the error branch read the context created inside
      // the try block, because a captured local must be final.
      final Wrappers._T<Context> context = new Wrappers._T<Context>();
      ParseResult result = null;
      Iterable<ParseError> parseErrors;
      final Entity queryOwner = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery);
      // Parsing and error collection run with the query owner as the temporary server principal.
      // The finally block drops it even if parse throws, and in that case the exception leaves
      // this method.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(queryOwner);
        context.value = new Context();
        result = parser.parse(null, query, context.value);
        parseErrors = result.getParseErrors(context.value, queryOwner);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
      if (Sequence.fromIterable(parseErrors).isEmpty()) {
        // Candidates start as the search's rules whose mask is not 0. They are then narrowed by
        // MeUserAnalyzer using the parse result and the issue, and then by the folder's visibility
        // filter.
        Iterable<Entity> checkedRules = QueryOperations.query(AssociationSemantics.getToMany(savedQuery, "watchRules"), "WatchRule", new UnaryNot(new PropertyEqual("mask", Integer.valueOf(0))));
        checkedRules = MeUserAnalyzer.getMeData(result, issue).filterWatchRules(checkedRules);
        checkedRules = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).filterVisible(checkedRules, savedQuery);
        Iterable<Entity> validRules = Sequence.fromIterable(checkedRules).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity rule) {
            // Applies the same owner flag, mask and read-access test as the tag pass.
            return (notClusterRoot || (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(rule, "owner"), "profile"), "enableDuplicateClusterNotifications", Boolean.class, null)) && match(rule, cumulativeMask) && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, AssociationSemantics.getToOne(rule, "owner"), issue);
          }
        });
        for (Entity rule : Sequence.fromIterable(validRules)) {
          Entity ruleOwner = AssociationSemantics.getToOne(rule, "owner");
          // Each rule owner becomes the principal while matchesIssue runs, so the match is
          // evaluated per owner; the principal is again unset in finally.
          try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(ruleOwner);
            if (result.matchesIssue(issue, context.value, ruleOwner)) {
              tasks.add(rule, id);
            }
          } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
          }
        }
      } else {
        // Error messages are rendered with the same context used for parsing.
        logParserErrors(savedQuery, Sequence.fromIterable(parseErrors).select(new ISelector<ParseError, String>() {
          public String select(ParseError it) {
            return it.getMessage(context.value);
          }
        }));
      }
    }
  }

  /**
   * Builds one multi-line warning that names the saved search (or IssueFolderImpl's null name when
   * it has none), gives its owner's visible name with login and email, and shows the raw query in
   * brackets.
   */
  private void logParserErrors(Entity savedQuery, Iterable<String> errors) {
    StringBuilder msg = new StringBuilder();
    msg.append("Parse errors while processing saved search:\n\n");
    msg.append("\tName : ").append((String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName())).append("\n");
    msg.append("\tOwner: ").append(((UserImpl) DnqUtils.getPersistentClassInstance(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery), "User")).getVisibleNameWithLoginAndEmail(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery))).append("\n");
    msg.append("\tQuery: [").append((String) PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null)).append("]\n");
    // one line per error
    Sequence.fromIterable(errors).foldRight(msg, new IRightCombinator<String, StringBuilder>() {
      public StringBuilder combine(String it, StringBuilder sb) {
        return sb.append("\t").append(it).append("\n");
      }
    });
    analyzerErrorLog.warn(msg);
  }

  /**
   * True when both are null or when first.equals(second); used to skip the root among its own
   * duplicates.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
