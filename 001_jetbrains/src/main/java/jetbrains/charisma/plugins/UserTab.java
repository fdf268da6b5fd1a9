/*
 * A base class for a profile tab: subclasses supply the title, and setters supply the id, template
 * name and priority. showTab returns true here; a subclass can override it to hide the tab.
 */
package jetbrains.charisma.plugins;

/**
 * A tab of the user profile page configured through setters. It is shown to every user; tabs are
 * ordered by priority.
 */
public abstract class UserTab {
  private String myId;
  private String myTemplateName;
  /**
   * Stays 0 when setPriority is never called.
   */
  private int myPriority;

  public UserTab() {
  }

  public abstract String getTitle();

  public boolean showTab() {
    return true;
  }

  public String getId() {
    return myId;
  }

  public void setId(String value) {
    myId = value;
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public int getPriority() {
    return myPriority;
  }

  public void setPriority(int value) {
    myPriority = value;
  }
}
