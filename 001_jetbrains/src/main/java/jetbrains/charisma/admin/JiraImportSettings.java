/*
 * Mutable holder for one import run's settings: server URI, credentials, project key, issue id,
 * restricted issue types and two flags. Strings and the set start as null, and both flags start as
 * false. The current user is captured once, when the object is constructed, from
 * CurrentUserResidence, and it has no setter. A settings object therefore keeps the user who was
 * resident when it was created, even if it is used later on another thread.
 */
package jetbrains.charisma.admin;

import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;

public class JiraImportSettings {
  private String myJiraUri;

  private String myUserName;

  private String myPassword;

  private String myProjectKey;

  private String myIssueId;

  /**
   * Read once during construction. getCurrentUser returns this same captured entity every time.
   */
  private final Entity currentUser = CurrentUserResidence.getResident();

  /**
   * Kept by reference as passed in. It stays null unless set.
   */
  private Set<String> myRestrictedIssueTypes;
  private boolean myImportSecurity;
  private boolean myComponentsAsTags;

  public JiraImportSettings() {
  }

  public String getJiraUri() {
    return myJiraUri;
  }

  public void setJiraUri(String value) {
    myJiraUri = value;
  }

  public String getUserName() {
    return myUserName;
  }

  public void setUserName(String value) {
    myUserName = value;
  }

  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String value) {
    myPassword = value;
  }

  public String getProjectKey() {
    return myProjectKey;
  }

  public void setProjectKey(String value) {
    myProjectKey = value;
  }

  public String getIssueId() {
    return myIssueId;
  }

  public void setIssueId(String value) {
    myIssueId = value;
  }

  public Entity getCurrentUser() {
    return currentUser;
  }

  public Set<String> getRestrictedIssueTypes() {
    return myRestrictedIssueTypes;
  }

  public void setRestrictedIssueTypes(Set<String> value) {
    myRestrictedIssueTypes = value;
  }

  public boolean getImportSecurity() {
    return myImportSecurity;
  }

  public void setImportSecurity(boolean value) {
    myImportSecurity = value;
  }

  public boolean getComponentsAsTags() {
    return myComponentsAsTags;
  }

  public void setComponentsAsTags(boolean value) {
    myComponentsAsTags = value;
  }
}
