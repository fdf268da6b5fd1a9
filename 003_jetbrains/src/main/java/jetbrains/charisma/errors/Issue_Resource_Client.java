/*
 * calculateUrl returns the fixed path "/issue", built from "/" and "issue".
 */
package jetbrains.charisma.errors;

public class Issue_Resource_Client {
  public static String calculateUrl() {
    StringBuilder include = new StringBuilder();
    include.append("/").append("issue");
    return include.toString();
  }
}
