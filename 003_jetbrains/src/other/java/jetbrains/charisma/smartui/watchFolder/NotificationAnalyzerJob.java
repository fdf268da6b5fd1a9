/*
 * Base job that takes one issue, finds the watch rules of a given rule type whose owners should
 * hear about a change, and passes each owner and rule to notify, which subclasses fill in. At
 * construction it captures the issue's previous version and a copy reloaded by persistent id.
 * execute(RuleType) checks the rules attached to the issue's tags, commits, and then checks every
 * saved query that has watch rules. Each saved query is parsed as its owner, each rule's match is
 * tested as that rule's owner, and an owner is notified only if the owner may read the issue.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class NotificationAnalyzerJob extends CharismaJob {

  ////////////////////////////////////  LOGGER SECTION /////////////////////////////////////
  protected static Log log = LogFactory.getLog(NotificationAnalyzerJob.class);
  ////////////////////////////////////  LOGGER SECTION /////////////////////////////////////

  public final Entity nonHistoricalIssue;
  // previous version of the issue
  public final Entity v0;
  // current version of the issue, reloaded by persistent id
  public final Entity v1;
  /**
   * Set to the issue id when the two-argument constructor is used.
   */
  public final String suffix;

  public NotificationAnalyzerJob(@NotNull Object uniqueJobId,
                                 Entity i) {
    this(uniqueJobId, i, ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i));
  }

  public NotificationAnalyzerJob(@NotNull Object uniqueJobId,
                                 Entity i,
                                 String suffix) {
    super(uniqueJobId);
    this.nonHistoricalIssue = i;
    this.v0 = EntityOperations.getPreviousVersion(i);
    this.v1 = DnqUtils.fromPersistentId(DnqUtils.toPersistentId(i));
    this.suffix = suffix;
  }

  @Override
  protected void execute() throws Throwable {
  }

  protected void execute(RuleType ruleType) throws Throwable {
    Entity i = getIssue();
    // A removed issue produces no notifications and no log lines.
    if (!(EntityOperations.isRemoved(i))) {
      if (log.isInfoEnabled()) {
        log.info("Begin analyzing saved queries and tags for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i));
      }

      // first we check tags
      for (Entity tag : new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(nonHistoricalIssue, "tags"))) {
        for (Entity rule : new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(tag, "watchRules"))) {
          if (ruleMatches(rule, ruleType)) {
            Entity owner = AssociationSemantics.getToOne(rule, "owner");
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isAccessible(OperationImpl.READ.get(), owner, i)) {
              notify(owner, rule);
            }
          }
        }
      }
      // Changes made so far in the session are committed before the saved queries are scanned.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Selects every saved query with at least one watch rule, without duplicates, whatever its
      // project or owner.
      for (Entity savedQuery : Sequence.fromIterable(
        QueryOperations.distinct(new TreeKeepingEntityIterable(null,
          "SavedQuery",
          new QueryTree.LinkNotNull("watchRules"))))) {
        String query = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery);
        Entity project = AssociationSemantics.getToOne(savedQuery, "project");
        Context context;
        ParseResult result;
        try {
          // let user who has defined a query to parse it
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery));
          context = new Context();
          context.setProject(project);
          result = IssueSearchRequest.getInstance().parse(query, context);
        } finally {
          ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
        // The query filters out rules whose "mask" property equals 0.
        for (Entity rule : new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(savedQuery, "watchRules")),
          "WatchRule",
          new QueryTree.UnaryNot(new QueryTree.PropertyEqual("mask", 0)))) {
          if (ruleMatches(rule, ruleType)) {
            Entity owner = AssociationSemantics.getToOne(rule, "owner");
            boolean containsIssue;
            try {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(owner);
              // The match is evaluated as the rule owner, while the query was parsed as the saved
              // query's owner, who may be a different user.
              containsIssue = result.matchesIssue(i, context, owner);
            } finally {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
            }
            if (containsIssue && ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isAccessible(OperationImpl.READ.get(), owner, i)) {
              // An owner reached both through a tag and through a saved query is passed to notify
              // once for each path.
              notify(owner, rule);
            }
          }
        }
      }
      if (log.isInfoEnabled()) {
        log.info("End analyzing saved queries and tags for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i));
      }
    }
  }

  protected boolean ruleMatches(Entity rule, RuleType ruleType) {
    return ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).is(ruleType, rule);
  }

  /**
   * Empty here; subclasses decide how an owner is told.
   */
  protected void notify(Entity owner, Entity rule) {
  }

  /**
   * The title comes from the watch folder linked to the rule and is computed for the given user.
   */
  protected String subject(Entity rule, Entity user) {
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(rule, "watchFolder"), "WatchFolder")).getNotificationTitle(user, AssociationSemantics.getToOne(rule, "watchFolder"));
  }

  /**
   * Overridable source of the issue under analysis; by default the reloaded current version.
   */
  protected Entity getIssue() {
    return v1;
  }
}
