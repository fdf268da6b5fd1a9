/*
 * Bean holding only a component name, set and read through its one setter and getter.
 */
package jetbrains.charisma.jira.client.soap;

/**
 * SOAP bean of a JIRA project component.
 */
public class RemoteComponent {
  private String name;

  public RemoteComponent() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
