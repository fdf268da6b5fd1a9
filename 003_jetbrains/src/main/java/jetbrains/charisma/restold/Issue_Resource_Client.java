/*
 * Client-side builder for the /issue base path, the same as Issue_Resource.calculateUrl.
 */
package jetbrains.charisma.restold;

public class Issue_Resource_Client {

  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append("issue");
    return sb.toString();
  }
}
