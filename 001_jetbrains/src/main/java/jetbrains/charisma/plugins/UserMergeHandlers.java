/*
 * A plain holder of the UserMergeHandler list. The list is stored and returned as given, and is
 * null before setHandlers is called.
 */
package jetbrains.charisma.plugins;

import java.util.List;

/**
 * Holds the user merge handlers list set through setHandlers.
 */
public class UserMergeHandlers {
  private List<UserMergeHandler> myHandlers;

  public UserMergeHandlers() {
  }

  public List<UserMergeHandler> getHandlers() {
    return myHandlers;
  }

  public void setHandlers(List<UserMergeHandler> value) {
    myHandlers = value;
  }
}
