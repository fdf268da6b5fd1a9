/*
 * Runs a stateless action on a cron schedule against a set of issues. start registers a Quartz job
 * carrying this rule and an executor, with a cron trigger in the application's default time zone;
 * stop deletes that job under the same name and group. onCron sets the workflow owner as a
 * temporary principal, opens a transaction and the rule loader's context, and fires Event.CRON for
 * each issue that getIssues selects. doUnit walks those issues project by project in pages of
 * PACK, ordered by numberInProject, and flushes the session after each page.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.text.ParseException;
import java.util.Iterator;
import java.util.TimeZone;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import webr.framework.controller.BeanContainerAwareExecutorWrapper;

public class StatelessOnScheduleRule extends StatelessRule {
  /**
   * Keys under which start stores this rule and the executor in the Quartz job data map.
   */
  static String RULE_PARAM = "RULE_PARAM";
  static String EXECUTOR_PARAM = "EXECUTOR_PARAM";
  /**
   * Page size doUnit uses when it walks each project's issues.
   */
  private static final int PACK = 500;
  public static String QUARTZ_GROUP_NAME = "workflow";
  protected static Log log = LogFactory.getLog(StatelessOnScheduleRule.class);

  private String cronExp;
  @Nullable
  private IWhere where;

  public StatelessOnScheduleRule(String name, Event event, String cronExpr, @Nullable IWhere where, Action action) {
    // No guard is passed; issue selection is left to the optional where clause in getIssues.
    super(name, event, null, action);
    this.cronExp = cronExpr;
    this.where = where;
  }

  /**
   * Prefixes the rule name with the entity store location, giving names such as location:ruleName
   * for the Quartz job and trigger.
   */
  public String getFqName() {
    return ((PersistentEntityStore) (ServiceLocator.getBean("persistentEntityStore"))).getLocation() + ":" + fqName;
  }

  public void start() {
    try {
      // The job and its trigger both use getFqName in the workflow group, and stop deletes the job
      // by that same name and group.
      JobDetail jobDetail = new JobDetail(getFqName(), QUARTZ_GROUP_NAME, QuartzJobImpl.class);
      jobDetail.getJobDataMap().put(RULE_PARAM, this);
      jobDetail.getJobDataMap().put(EXECUTOR_PARAM, (BeanContainerAwareExecutorWrapper) ServiceLocator.getBean("asyncQuartzJobExecutor"));

      CronTrigger trigger = new CronTrigger(getFqName(), QUARTZ_GROUP_NAME, cronExp);
      // The cron expression is evaluated in the application's default time zone, not in the JVM's.
      trigger.setTimeZone(TimeZone.getTimeZone(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getDefaultTimeZoneId(((Entity) ServiceLocator.getBean("applicationMetaData")))));

      ((Scheduler) (ServiceLocator.getBean("quartzScheduler"))).scheduleJob(jobDetail, trigger);
    } catch (ParseException e) {
      if (log.isErrorEnabled()) {
        log.error("Malformed cron expression in StatelessOnScheduleRule. Job was not scheduled.", e);
      }
    } catch (SchedulerException e) {
      if (log.isErrorEnabled()) {
        log.error("Cron job can't be scheduled.", e);
      }
    }
  }

  public void stop() {
    try {
      ((Scheduler) (ServiceLocator.getBean("quartzScheduler"))).deleteJob(getFqName(), QUARTZ_GROUP_NAME);
    } catch (SchedulerException e) {
      // Unlike start, stop rethrows scheduler failures as unchecked exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * Unions the issues of each owner project that CheckerExtensions accepts, either all issues or
   * those matching the where query, and then drops drafts and deleted issues.
   */
  private Iterable<Entity> getIssues() {
    Iterable<Entity> issues = QueryOperations.<Entity>empty("Issue");
    for (Entity p : Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(owner, "projects"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return CheckerExtensions.isValid(StatelessOnScheduleRule.this, it);
      }
    })) {
      Iterable<Entity> result;
      if (where == null) {
        result = AssociationSemantics.getToMany(p, "issues");
      } else {
        NodeBase nodeBase = where.build(p).getNode();
        // A where clause that builds no query node stops the run with a message naming the rule.
        if (nodeBase == null) {
          throw new NullPointerException(this.fqName + ": on schedule rule where returned null NodeBase");
        }
        result = QueryOperations.query(AssociationSemantics.getToMany(p, "issues"), "Issue", nodeBase);
      }
      issues = QueryOperations.union(issues, result);
    }

    // Warns on each call when no where clause limits the rule to some issues.
    if (where == null && log.isWarnEnabled()) {
      log.warn("[" + this.fqName + "]" + " will be applied for all issues!");
    }
    return IssueImpl.excludeDraftsAndDeleted(issues);
  }

  /*package*/ void onCron() {
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(this.owner, "WorkflowRule")).getOwner(this.owner));

      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              doUnit(new _FunctionTypes._void_P1_E0<Entity>() {
                public void invoke(Entity i) {
                  EventContext context = new EventContext(i);
                  context.setRuleFqName(StatelessOnScheduleRule.this.fqName);
                  try {

                    StatelessOnScheduleRule.this.handle(Event.CRON, context);
                    context.applyIterableChanges();
                  } catch (LogicException ex) {
                    if (log.isErrorEnabled()) {
                      log.error("Failed to execute action for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), ex);
                    }
                    DnqUtils.getCurrentTransientSession().revert();
                  }
                }
              }, getIssues());
            }
          });
        }
      });

    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * Uses keyset paging: for each project it keeps the highest numberInProject seen so far and asks
   * for the next PACK issues above it. With numbers 1 to 1200, the pages are 1–500, 501–1000 and
   * 1001–1200, then an empty page ends the loop.
   */
  public static void doUnit(_FunctionTypes._void_P1_E0<? super Entity> unit, Iterable<Entity> issues) {
    for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
      // Starts at zero, so the first page asks for numbers greater than zero.
      long lastNumberInProject = 0;
      while (true) {
        Entity last = null;
        for (Iterator iterator = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(QueryOperations.query(issues, "Issue", new And(new LinkEqual("project", project), new PropertyRange("numberInProject", PrimitiveAssociationSemantics.nextGreater(lastNumberInProject, Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)))), "Issue", new SortByProperty(null, "numberInProject", true)), PACK)).toListSequence().iterator(); iterator.hasNext(); ) {
          Entity i = (Entity) iterator.next();
          unit.invoke(i);
          last = i;
        }
        // Flushes after every page, including the final empty one.
        DnqUtils.getCurrentTransientSession().flush();
        if (EntityOperations.equals(last, null)) {
          break;
        }
        // The next page starts just above the last issue handled, so issues are never revisited
        // within a project.
        lastNumberInProject = (Long) PrimitiveAssociationSemantics.get(last, "numberInProject", Long.class, null);
      }
    }
  }
}
