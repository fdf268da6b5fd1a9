/*
 * Returns the fixed base path "/project" for project requests.
 */
package velrivan;

public class Project_Resource_Client {
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append("project");
    return sb.toString();
  }

}
