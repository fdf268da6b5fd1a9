/*
 * Builds the relative URL path for the login POST request, "/login".
 */
package jetbrains.charisma.errors;

public class User_login_post_Client {
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/login");
    return sb.toString();
  }
}
