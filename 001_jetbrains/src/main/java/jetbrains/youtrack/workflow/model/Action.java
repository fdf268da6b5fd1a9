/*
 * Runs a workflow step's effect against the event context it is given.
 */
package jetbrains.youtrack.workflow.model;

/**
 * The consequence of a rule or transition, supplied by a workflow script.
 */
public interface Action {
  void action(EventContext context);
}
