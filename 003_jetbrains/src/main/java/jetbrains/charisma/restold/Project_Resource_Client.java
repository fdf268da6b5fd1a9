/*
 * Builds the "/project" path, the same string Project_Resource.calculateUrl returns.
 */
package jetbrains.charisma.restold;

public class Project_Resource_Client {
  public Project_Resource_Client() {
  }

  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    {
      sb.append("/");
      sb.append("project");

    }
    return sb.toString();
  }
}
