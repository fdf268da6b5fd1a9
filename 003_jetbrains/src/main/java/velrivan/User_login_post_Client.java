/*
 * Returns "/login", which callers append to "/user".
 */
package velrivan;

/**
 * /login POST
 */
public class User_login_post_Client {
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/login");
    return sb.toString();
  }

}
