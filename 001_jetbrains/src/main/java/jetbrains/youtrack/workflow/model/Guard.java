/*
 * Decides from the event context whether a rule or transition may fire.
 */
package jetbrains.youtrack.workflow.model;

/**
 * The condition of a rule or transition, supplied by a workflow script.
 */
public interface Guard {
  boolean guard(EventContext context);
}
