/*
 * Builds the path for a project's links, so "P1" gives "/links/P1".
 */
package jetbrains.charisma.restold;

public class Project_links_get_Client {
  public static String calculateUrl(String proj) {
    StringBuilder sb = new StringBuilder();
    sb.append("/links");
    sb.append("/").append(proj);
    return sb.toString();
  }
}
