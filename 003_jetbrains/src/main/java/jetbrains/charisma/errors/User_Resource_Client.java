/*
 * Builds the relative URL path for the user resource, "/user".
 */
package jetbrains.charisma.errors;

public class User_Resource_Client {
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append("user");
    return sb.toString();
  }
}
