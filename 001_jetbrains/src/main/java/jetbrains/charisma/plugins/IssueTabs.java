/*
 * Holds the list of issue tabs, stored and returned through a getter and setter.
 */
package jetbrains.charisma.plugins;

import java.util.List;

public class IssueTabs {
  private List<IssueTab> myTabs;

  public IssueTabs() {
  }

  public List<IssueTab> getTabs() {
    return myTabs;
  }

  public void setTabs(List<IssueTab> value) {
    myTabs = value;
  }
}
