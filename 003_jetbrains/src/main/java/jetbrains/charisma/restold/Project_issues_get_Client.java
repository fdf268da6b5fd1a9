/*
 * Builds the relative path of a project's issue list, e.g. "/issues/ABC" for "ABC", as requested
 * from a remote tracker.
 */
package jetbrains.charisma.restold;

public class Project_issues_get_Client {
  public static String calculateUrl(String project) {
    StringBuilder op = new StringBuilder();
    op.append("/issues");
    op.append("/" + project);
    return op.toString();
  }
}
