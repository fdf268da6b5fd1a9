/*
 * Builds the /attachments/{param} path that Issue_attachments_get.test accepts after /issue is
 * stripped.
 */
package jetbrains.charisma.restold;

public class Issue_attachments_get_Client {

  public static String calculateUrl(String param) {
    StringBuilder sb = new StringBuilder();
    sb.append("/attachments");
    sb.append("/").append(param);
    return sb.toString();
  }
}
