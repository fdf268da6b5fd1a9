/*
 * Passes the name and number straight to Priority; this class adds nothing else.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.Priority;

/**
 * A priority as the legacy REST handlers answer it: the main REST API's priority.
 */
public class priority extends Priority {
  public priority(String name, int priority) {
    super(name, priority);
  }
}
