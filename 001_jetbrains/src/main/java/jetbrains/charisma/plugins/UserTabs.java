/*
 * A plain holder of a UserTab list, which is null until setTabs is called.
 */
package jetbrains.charisma.plugins;

import java.util.List;

/**
 * Holds the user profile tabs list set through setTabs.
 */
public class UserTabs {
  private List<UserTab> myTabs;

  public UserTabs() {
  }

  public List<UserTab> getTabs() {
    return myTabs;
  }

  public void setTabs(List<UserTab> value) {
    myTabs = value;
  }
}
