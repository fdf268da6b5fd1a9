/*
 * calculateUrl returns an empty string, because nothing is appended to the builder.
 */
package jetbrains.charisma.errors;

public class Issue_post_Client {
  public static String calculateUrl() {
    StringBuilder include = new StringBuilder();
    return include.toString();
  }
}
