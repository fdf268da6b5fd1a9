/*
 * Mutable holder for a list of merge handlers. getHandlers returns the same list instance last
 * passed to setHandlers, or null before any call.
 */
package jetbrains.charisma.persistence.security;

import java.util.List;

/**
 * Holds the user group merge handlers list set through setHandlers.
 */
public class UserGroupMergeHandlers {
  private List<UserGroupMergeHandler> myHandlers;

  public UserGroupMergeHandlers() {
  }

  public List<UserGroupMergeHandler> getHandlers() {
    return myHandlers;
  }

  public void setHandlers(List<UserGroupMergeHandler> value) {
    myHandlers = value;
  }
}
