/*
 * On hosted instances, logs which of three features are in use: an enabled TeamCity server, any
 * mailbox, or a workflow that is used by at least one project and has a scheduled rule. Each
 * message starts with "#" and names the instance by its "domain" init parameter. Apart from those
 * log lines, the only write is the record of this refactoring as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.WebLocalScope;

public class RefactoringHostedInstancesThatCannotBeUnloadedCalculation extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringHostedInstancesThatCannotBeUnloadedCalculation.class);

  public RefactoringHostedInstancesThatCannotBeUnloadedCalculation() {
    super();
  }

  /**
   * Both the base class condition and the hosted check must hold.
   */
  public boolean shouldApply(Entity applicationMetaData) {
    return super.shouldApply(applicationMetaData) && ConfigurationUtil.isYoutrackHosted();
  }

  public void apply(Entity applicationMetaData) {

    // Used only in the log text; if the parameter is absent, string concatenation prints "null" in
    // its place.
    String instanceName = WebLocalScope.getContainer().getConfig().getInitParameter("domain");
    // getFirst yields null when nothing matches, so comparing it with null asks whether at least
    // one enabled TeamcityServer exists.
    if (!(EntityOperations.equals(QueryOperations.getFirst(QueryOperations.query(null, "TeamcityServer", new PropertyEqual("enabled", true))), null))) {
      if (log.isInfoEnabled()) {
        log.info("#Teamcity integration enabled for instance " + instanceName);
      }
    }
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("Mailbox")))) {
      if (log.isInfoEnabled()) {
        log.info("#Mailbox integration enabled for instance " + instanceName);
      }
    }
    // First filter keeps workflows with non-empty project usages; second keeps those with at least
    // one rule for which isScheduledRule is true; one surviving workflow is enough to log.
    if (!(EntityOperations.equals(QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("Workflow")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.isEmpty(((WorkflowImpl) DnqUtils.getPersistentClassInstance(it, "Workflow")).getProjectsUsages(it)));
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity wf) {
        return !(EntityOperations.equals(QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(wf, "rules")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity r) {
            return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(r, "WorkflowRule")).isScheduledRule(r);
          }
        })), null));
      }
    })), null))) {
      if (log.isInfoEnabled()) {
        log.info("#Workflow with ScheduleRule used for instance " + instanceName);
      }
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
