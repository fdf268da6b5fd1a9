/*
 * A plain holder for a list of LoginTemplate objects. getLoginTemplates returns the list as set,
 * or null before setLoginTemplates is called.
 */
package jetbrains.charisma.plugins;

import java.util.List;

/**
 * Holds the login templates list set through setLoginTemplates.
 */
public class LoginTemplates {
  private List<LoginTemplate> myLoginTemplates;

  public LoginTemplates() {
  }

  public List<LoginTemplate> getLoginTemplates() {
    return myLoginTemplates;
  }

  public void setLoginTemplates(List<LoginTemplate> value) {
    myLoginTemplates = value;
  }
}
