/*
 * Returns the fixed base path "/user" for user requests.
 */
package velrivan;

public class User_Resource_Client {
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append("user");
    return sb.toString();
  }

}
