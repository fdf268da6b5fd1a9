/*
 * Creates Rhino contexts for workflow scripts, each given this factory's class shutter and wrap
 * factory and stamped with its creation time. Rhino's instruction callback compares the elapsed
 * time with the timeout and stops the script with a localized runtime error once the timeout is
 * passed. makeContext reads the shutter and wrap factory on each call, so both must be set before
 * any context is made.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DateTimeUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class WorkflowContextFactory extends ContextFactory {

  private static final String TIMEOUT_PROPERTY_NAME = "youtrack.workflow.timeout";
  private static final long TIMEOUT_DEFAULT_VALUE = 3 * 60 * 1000;  // 3 minutes

  private WorkflowClassShutter classShutter;

  private WorkflowWrapFactory wrapFactory;

  private long timeout = TIMEOUT_DEFAULT_VALUE;

  public WorkflowContextFactory() {
    // The system property, in milliseconds, overrides the default; setTimeout can later replace
    // either value.
    timeout = Long.getLong(TIMEOUT_PROPERTY_NAME, 3 * 60 * 1000);
  }


  @Override
  protected Context makeContext() {
    Context context = new TimedContext(this);
    context.setClassShutter(classShutter);
    context.setWrapFactory(wrapFactory);
    // The timeout is checked only at these callbacks, so a script can run past it by as long as
    // this many instructions take.
    context.setInstructionObserverThreshold(10000);
    return context;
  }

  @Override
  protected boolean hasFeature(Context cx, int featureIndex) {
    // Feature index 10 is forced on; every other feature keeps the base factory's answer.
    switch (featureIndex) {
      case 10:
        return true;
      default:
        return super.hasFeature(cx, featureIndex);
    }
  }

  @Override
  protected void observeInstructionCount(Context cx, int insrtCount) {
    // Only contexts made by makeContext carry a start time; contexts of any other class are never
    // timed.
    if (cx instanceof TimedContext) {
      TimedContext context = (TimedContext) cx;
      // Time counts from context creation, not from when the script starts. Example: with timeout
      // 180000, 180001 ms elapsed throws, while exactly 180000 does not.
      if (DateTimeUtils.currentTimeMillis() - context.getStart() > timeout) {
        throw Context.reportRuntimeError(
            ((Localizer) ServiceLocator.getBean("localizer")).
                localizedMsg("WorkflowContextFactory.Execution_of_a_rule_took_more_then_{0}_milliseconds", new Object[]{timeout}));
      }
    }
  }

  public WorkflowClassShutter getClassShutter() {
    return classShutter;
  }

  public void setClassShutter(WorkflowClassShutter classShutter) {
    this.classShutter = classShutter;
  }

  public WorkflowWrapFactory getWrapFactory() {
    return wrapFactory;
  }

  public void setWrapFactory(WorkflowWrapFactory wrapFactory) {
    this.wrapFactory = wrapFactory;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public static class TimedContext extends Context {
    private long start;

    public TimedContext(WorkflowContextFactory factory) {
      super(factory);
      this.start = DateTimeUtils.currentTimeMillis();
    }

    public long getStart() {
      return start;
    }
  }

}
