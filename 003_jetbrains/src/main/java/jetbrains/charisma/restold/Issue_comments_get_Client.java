/*
 * Builds the client path "/comments/{issue}", the shape Issue_comments_get parses.
 */
package jetbrains.charisma.restold;

public class Issue_comments_get_Client {

  public static String calculateUrl(String issue) {
    StringBuilder sb = new StringBuilder();
    sb.append("/comments");
    sb.append("/").append(issue);
    return sb.toString();
  }
}
