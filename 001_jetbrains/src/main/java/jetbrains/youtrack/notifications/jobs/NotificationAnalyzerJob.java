/*
 * Works out, after an issue changes, which watch-rule owners should hear about it, and hands each
 * one to notify, which subclasses override. execute(ruleType) does nothing for a removed issue;
 * otherwise it checks tag watch rules first and then saved-search watch rules. Saved searches are
 * parsed and matched while the rule or query owner is set as the temporary server principal, and
 * the principal is always unset in a finally block. When the issue belongs to a duplicate cluster,
 * ViaHandler records which duplicates set off a rule. Objects added on a thread with addUserObject
 * before a job is built on that thread are handed to that job.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.MeUserAnalyzer;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply getLogPresentation and override notify to deliver the message; both execute
 * methods are empty or fixed here, so a subclass that never calls execute(ruleType) sends nothing.
 */
public abstract class NotificationAnalyzerJob extends CharismaJob {
  public static final Log notificationLog = LogFactory.getLog("notifications");
  public static final Log analyzerErrorLog = LogFactory.getLog("analyzer_errors");

  /**
   * Per-thread set filled by addUserObject and emptied by the constructor, so each job takes only
   * the objects added on its own thread since the previous job was built.
   */
  private static final ThreadLocal<Set<Object>> THREAD_NOTIFICATION_OBJECTS = new ThreadLocal<Set<Object>>();

  /**
   * Limit on duplicate cluster size for saved-search matching: a cluster of 42 is kept whole, but
   * one of 43 leaves one element after skip(42) and falls back to the changed issue alone.
   */
  private static final int MAX_DUPLICATE_CLUSTER_SIZE = 42;

  public final Entity nonHistoricalIssue;
  /**
   * The constructor's argument order is (nonHistorical, next, prev), so v0 gets the previous state
   * and v1 the next one; v1 is the issue that all analysis runs on.
   */
  public final Entity v0;
  public final Entity v1;
  /**
   * Null when nothing was added on the constructing thread.
   */
  public final Iterable<Object> userObjects;


  /**
   * Reading and then removing the thread-local moves the set into this job, so objects added later
   * on the same thread start a new set instead of leaking into it.
   */
  protected NotificationAnalyzerJob(@NotNull Object id, Entity nonHistorical, Entity next, Entity prev) {
    super(id);
    nonHistoricalIssue = nonHistorical;
    v0 = prev;
    v1 = next;
    userObjects = THREAD_NOTIFICATION_OBJECTS.get();
    THREAD_NOTIFICATION_OBJECTS.remove();
  }

  /**
   * Default does nothing; the analysis paths call it once for each rule that passes their checks.
   */
  protected void notify(final Entity recepient, final Entity rule, final Reason reason) {
    // to override
  }

  public abstract String getLogPresentation();

  protected void execute() throws Throwable {
    // to override
  }

  /**
   * Tags are analyzed before saved searches, and the id logged is read only after the removal
   * check.
   */
  protected void execute(final RuleType ruleType) throws Throwable {
    final Entity issue = v1;
    final String job = getLogPresentation();
    final String action = "analyzing saved queries and tags for issue ";

    if (!EntityOperations.isRemoved(issue)) {
      String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
      notificationLog.info(job + " began " + action + id);
      {
        analyzeTags(ruleType);
        analyzeSavedSearches(ruleType);
      }
      notificationLog.info(job + " ended " + action + id);
    } else
      notificationLog.info(job + " didn't start " + action + "since issue was removed");
  }

  /**
   * Notifies owners of tag watch rules for the changed issue and for tags that reach it through
   * duplicates.
   */
  private void analyzeTags(final RuleType ruleType) throws Throwable {
    final Entity issue = v1;
    // tags
    _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> isNotifiable = new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(final Entity rule) {
        return ruleMatches(rule, ruleType) &&
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).isVisible(rule) &&
          ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(rule, "owner"), issue) &&
          !shouldSkip(AssociationSemantics.getToOne(rule, "owner"));
      }
    };

    final Map<Entity, ViaHandler> viaDuplicate = MapSequence.fromMap(new HashMap<Entity, ViaHandler>());
    // For each (issue, tag) pair reported by getIssueTags, adds that issue to the tag's
    // ViaHandler; the changed issue itself is added as null, so the entry exists but names no
    // other duplicate.
    _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> collector = new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity i, Entity tag) {
        Entity toAdd = isSameIssueId(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)) ? null : i;
        MapSequence.fromMap(viaDuplicate).put(tag, ViaHandler.addIssue(MapSequence.fromMap(viaDuplicate).get(tag), toAdd));
      }
    };
    for (Entity tag : Sequence.fromIterable((Iterable<Entity>) getIssueTags(isNotifiable, collector))) {
      if (!EntityOperations.isRemoved(tag)) {
        for (Entity rule : Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(tag, "watchRules")))) {
          // The rule's watch folder is cast to IssueTag to find the duplicates recorded for that
          // tag.
          ViaHandler vh = MapSequence.fromMap(viaDuplicate).get(DnqUtils.cast(AssociationSemantics.getToOne(rule, "watchFolder"), "IssueTag"));
          Entity recepient = AssociationSemantics.getToOne(rule, "owner");
          // ignore duplicate entries until user opts in
          boolean passedDuplicateClusterCheck = vh == null || EntityOperations.equals(vh.getVia(), null) || PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(recepient, "profile"), "enableDuplicateClusterNotifications", Boolean.class, null).booleanValue();

          if (passedDuplicateClusterCheck && isNotifiable.invoke(rule)) {
            Reason reason = new Reason(rule, vh);
            notify(recepient, rule, reason);
          }
        }
      }
    }

    // Flushes the transient session after all tag notifications have been issued.
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * Checks every saved query with at least one watch rule against the changed issue, logging
   * queries that do not parse.
   */
  private void analyzeSavedSearches(final RuleType ruleType) {
    final Entity issue = v1;
    Parser parser = (Parser) ServiceLocator.getBean("parser");
    // distinct keeps a saved query with several watch rules from being processed more than once.
    for (Entity savedQuery : Sequence.fromIterable(QueryOperations.distinct(QueryOperations.query(null, "SavedQuery", new LinkNotNull("watchRules"))))) {
      // check if there's at lest one saved search watchRule concerning a change

      if (EntityOperations.equals(QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(savedQuery, "watchRules")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(it, "WatchRule")).is(ruleType, it);
        }
      })), null)) {
        continue;
      }
      String query = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery);
      final Wrappers._T<Context> context = new Wrappers._T<Context>();
      final Entity queryOwner = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery);

      final ParseResult result;
      final Iterable<ParseError> parseErrors;
      // The query is parsed and its errors collected as the query owner, so both follow that
      // owner's view; the finally block unsets the principal even if parsing throws.
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(queryOwner);
        context.value = new Context();
        result = parser.parse(null, query, context.value);
        parseErrors = result.getParseErrors(context.value, queryOwner);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }

      if (Sequence.fromIterable(parseErrors).isEmpty()) {
        // The cluster is capped by MAX_DUPLICATE_CLUSTER_SIZE before use; it is only used when the
        // issue's duplicateCluster value is nonzero.
        Iterable<Entity> duplicateCluster = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicateCluster(issue);
        if (!QueryOperations.isEmpty(QueryOperations.skip(duplicateCluster, MAX_DUPLICATE_CLUSTER_SIZE))) {
          duplicateCluster = QueryOperations.singleton(issue);
        }
        // A duplicateCluster value of zero sends the issue down the single-issue path.
        if (PrimitiveAssociationSemantics.get(issue, "duplicateCluster", Long.class, null).longValue() != 0L) {
          analyzeSavedSearchForCluster(savedQuery, result, context.value, ruleType, duplicateCluster);
        }
        else {
          analyzeSavedSearchForIssue(savedQuery, result, context.value, ruleType, issue);
        }
      } else {
        // On parse errors nobody is notified for this query; a warning lists its name, owner,
        // query text and each error message.
        final StringBuilder msg = new StringBuilder(getLogPresentation());
        msg.append(" get parse errors while processing saved search:\n\n");

        msg.append("\tName : ").append(PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName())).append("\n");
        msg.append("\tOwner: ").append(((UserImpl) DnqUtils.getPersistentClassInstance(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery), "User")).getVisibleNameWithLoginAndEmail(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery))).append("\n");
        msg.append("\tQuery: [").append(PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null)).append("]\n");

        Sequence.fromIterable(parseErrors).foldRight(msg, new IRightCombinator<ParseError, StringBuilder>() {
          public StringBuilder combine(ParseError it, StringBuilder sb) {
            return sb.append("\t").append(it.getMessage(context.value)).append("\n");
          }
        });

        analyzerErrorLog.warn(msg);
      }
    }
  }

  /**
   * For each visible rule of the query, notifies the owner when the rule's mask is nonzero, its
   * type matches, no filter rejects the owner, the owner can read the issue, and the query matches
   * it. The reason carries no duplicate data.
   */
  private void analyzeSavedSearchForIssue(final Entity savedQuery, final ParseResult result, final Context context, final RuleType ruleType, final Entity issue) {
    for (Entity rule : Sequence.fromIterable((Iterable<Entity>) getWatchRules(savedQuery, result, issue))) {
      if ((PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null).intValue() != 0) && ruleMatches(rule, ruleType)) {
        Entity owner = AssociationSemantics.getToOne(rule, "owner");
        // The owner is the temporary principal while matching, so the query is evaluated as that
        // user sees it.
        try {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(owner);
          if (!shouldSkip(owner) &&
            ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), owner, issue)) {
            if (result.matchesIssue(issue, context, owner)) {
              Reason reason = new Reason(rule, null);
              notify(owner, rule, reason);
            }
          }
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
      }
    }
  }

  /**
   * Matches the query against every issue in the duplicate cluster and gathers the matches by
   * rule, so each rule yields at most one notification, however many duplicates matched.
   */
  private void analyzeSavedSearchForCluster(final Entity savedQuery, final ParseResult result, final Context context, final RuleType ruleType, final Iterable<Entity> duplicateCluster) {
    final Entity changed = v1;
    // map rules to duplicates triggered the rule
    final Map<Entity, ViaHandler> viaDuplicate = MapSequence.fromMap(new LinkedHashMap<Entity, ViaHandler>(16, (float) 0.75, false));

    for (Entity issue : Sequence.fromIterable(duplicateCluster)) {
      for (Entity rule : Sequence.fromIterable(getWatchRules(savedQuery, result, issue))) {
        if ((PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null).intValue() != 0) && ruleMatches(rule, ruleType)) {
          Entity recepient = AssociationSemantics.getToOne(rule, "owner");
          // ignore duplicate entries until user opts in
          boolean passedDuplicateClusterCheck = isSameEntity(nonHistoricalIssue, issue) || PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(recepient, "profile"), "enableDuplicateClusterNotifications", Boolean.class, null).booleanValue();
          if (passedDuplicateClusterCheck) {
            try {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(recepient);
              // Read access is checked on the changed issue, while the query is matched against
              // the current cluster member.
              if (!shouldSkip(recepient) && ((IssueImpl) DnqUtils.getPersistentClassInstance(changed, "Issue")).isAccessible(OperationImpl.READ.get(), recepient, changed)) {
                if (result.matchesIssue(issue, context, recepient)) {
                  // The changed issue is stored as null, so a rule matched only by it still gets
                  // an entry but names no duplicate.
                  Entity toAdd = isSameIssueIdAsChanged(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), ((IssueImpl) DnqUtils.getPersistentClassInstance(changed, "Issue")).getId(changed)) ? null : issue;
                  MapSequence.fromMap(viaDuplicate).put(rule, ViaHandler.addIssue(MapSequence.fromMap(viaDuplicate).get(rule), toAdd));
                }
              }
            } finally {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
            }
          }
        }
      }
    }

    // Second pass: one notification per collected rule, carrying the duplicates that triggered it,
    // with the recipient as principal.
    for (Entity rule : SetSequence.fromSet(MapSequence.fromMap(viaDuplicate).keySet())) {
      Entity recepient = AssociationSemantics.getToOne(rule, "owner");
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(recepient);
        Reason reason = new Reason(rule, MapSequence.fromMap(viaDuplicate).get(rule));
        notify(recepient, rule, reason);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
  }

  /**
   * Takes the saved query's rules, narrows them with MeUserAnalyzer data for this parse result and
   * issue, then keeps only those the watch folder reports as visible.
   */
  private Iterable<Entity> getWatchRules(final Entity savedQuery, final ParseResult parseResult, final Entity issue) {
    Iterable<Entity> watchRules = ((Iterable<Entity>) AssociationSemantics.getToMany(savedQuery, "watchRules"));
    final Iterable<Entity> meFilteredRules = MeUserAnalyzer.getMeData(parseResult, issue).filterWatchRules(watchRules);
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).filterVisible(meFilteredRules, savedQuery);
  }

  /**
   * Delegates to the non-historical issue, handing on the predicate and the collector that records
   * duplicates per tag.
   */
  protected Iterable<Entity> getIssueTags(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> predicate, _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> collector) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(nonHistoricalIssue, "Issue")).getDuplicateMatchedTags(predicate, collector, nonHistoricalIssue);
  }

  /**
   * Overridable; the base version only compares the rule's type.
   */
  protected boolean ruleMatches(Entity rule, RuleType ruleType) {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(ruleType, rule);
  }

  protected String subject(Entity rule, Entity user) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(rule, "watchFolder"), "WatchFolder")).getNotificationTitle(user, AssociationSemantics.getToOne(rule, "watchFolder"));
  }

  /**
   * True if any registered filter rejects the owner for this job; with no filters it is false.
   */
  private boolean shouldSkip(final Entity owner) {
    return ListSequence.fromList(((NotificationFilters) ServiceLocator.getBean("notificationFilters")).getFilters()).any(new IWhereFilter<NotificationFilter>() {
      public boolean accept(NotificationFilter it) {
        return !it.pass(NotificationAnalyzerJob.this, owner);
      }
    });
  }

  /**
   * Creates the set lazily on first use; a HashSet is used, so adding an equal object twice keeps
   * one copy.
   */
  public static void addUserObject(Object o) {
    if (THREAD_NOTIFICATION_OBJECTS.get() == null) {
      THREAD_NOTIFICATION_OBJECTS.set(SetSequence.<Object>fromSet(new HashSet<Object>()));
    }
    SetSequence.fromSet(THREAD_NOTIFICATION_OBJECTS.get()).addElement(o);
  }

  /**
   * Removing the last object drops the thread-local, so a job built next on this thread sees null
   * userObjects.
   */
  public static void removeUserObject(Object o) {
    Set<Object> objects = THREAD_NOTIFICATION_OBJECTS.get();
    if (objects != null) {
      SetSequence.fromSet(objects).removeElement(o);
      if (SetSequence.fromSet(objects).isEmpty()) {
        THREAD_NOTIFICATION_OBJECTS.remove();
      }
    }
  }

  /**
   * Null-safe equality: two nulls are equal, and a null is never equal to a non-null value.
   */
  private static boolean isSameIssueId(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean isSameEntity(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean isSameIssueIdAsChanged(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

}
