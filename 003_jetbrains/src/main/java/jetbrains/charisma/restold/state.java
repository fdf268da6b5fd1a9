/*
 * Passes the name and resolved flag straight to State; nothing else is added.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.State;

/**
 * A state as the legacy REST handlers answer it: the main REST API's state.
 */
public class state extends State {
  public state(String name, boolean resolved) {
    super(name, resolved);
  }
}
