/*
 * Holds a user's login, full name, email and group array; RemoteGroup lists users in turn, so the
 * two beans can form a cycle when both arrays are filled.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA user; name is the login.
 */
public class RemoteUser extends RemoteEntity {
  private String name;
  /**
   * Display name, distinct from the login kept in name.
   */
  private String fullname;
  private String email;
  private RemoteGroup[] groups;

  public RemoteUser() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFullname() {
    return fullname;
  }

  public void setFullname(String fullname) {
    this.fullname = fullname;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public RemoteGroup[] getGroups() {
    return groups;
  }

  public void setGroups(RemoteGroup[] groups) {
    this.groups = groups;
  }
}
