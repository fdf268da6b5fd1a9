/*
 * Concrete queue whose handler parses the stored event string into a TimeEvent and looks up the
 * state machine for that event's state field in the issue's project. It passes the event name and
 * the issue to that state machine. The JobProcessor that runs the queue's job is supplied through
 * the constructor.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.model.TimeEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduledEventsQueueImpl extends ScheduledEventsQueue {

  protected static Log log = LogFactory.getLog(ScheduledEventsQueueImpl.class);

  private final JobProcessor jobProcessor;

  public ScheduledEventsQueueImpl(JobProcessor jobProcessor) {
    super();
    this.jobProcessor = jobProcessor;
  }

  protected void run(Entity issue, String event) {
    if (log.isDebugEnabled()) {
      log.debug("Handle time event [" + event + "] for issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "]");
    }
    TimeEvent timeEvent = TimeEvent.fromString(event);
    // The state machine is found through the issue's project link and the field name carried in
    // the event string.
    StateMachine stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(issue, "project"), timeEvent.getStateFieldName());
    // Without a state machine for the field, the event is only logged as a warning; the job still
    // removes it afterwards, so it is not retried.
    if (stateMachine != null) {
      stateMachine.handle(timeEvent.getName(), issue);
    } else {
      if (log.isWarnEnabled()) {
        log.warn("Can't find statemachine for field [" + timeEvent.getStateFieldName() + "]");
      }
    }
  }

  @Override
  protected JobProcessor getJobProcessor() {
    return jobProcessor;
  }

}
