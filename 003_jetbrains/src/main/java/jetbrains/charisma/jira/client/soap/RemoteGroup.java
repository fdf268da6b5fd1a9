/*
 * Group name plus a member array; RemoteUser holds a group array in turn, so group and user beans
 * can reference each other.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA group with its members.
 */
public class RemoteGroup extends RemoteEntity {
  private String name;
  private RemoteUser[] users;

  public RemoteGroup() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RemoteUser[] getUsers() {
    return users;
  }

  public void setUsers(RemoteUser[] users) {
    this.users = users;
  }
}
