/*
 * Builds the client path for a login, for example "jdoe" gives "/bylogin/jdoe", to be appended
 * after "/user".
 */
package jetbrains.charisma.restold;

public class User_bylogin_get_Client {
  public User_bylogin_get_Client() {
  }

  public static String calculateUrl(String remoteUser) {
    StringBuilder sb = new StringBuilder();
    sb.append("/bylogin");
    sb.append("/").append(remoteUser);
    return sb.toString();
  }
}
