/*
 * Builds the client path "/byid/{issue}", the shape Issue_byid_get parses.
 */
package jetbrains.charisma.restold;

public class Issue_byid_get_Client {

  public static String calculateUrl(String issue) {
    StringBuilder sb = new StringBuilder();
    sb.append("/byid");
    sb.append("/").append(issue);
    return sb.toString();
  }
}
