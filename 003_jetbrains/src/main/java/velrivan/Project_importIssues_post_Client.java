/*
 * Builds the path of the project-wide issue import request, which is appended after "/project".
 */
package velrivan;

/**
 * /importIssues/{projectName} POST
 */
public class Project_importIssues_post_Client {
  public static String calculateUrl(String project) {
    StringBuilder sb = new StringBuilder();
    sb.append("/importIssues");
    // "ABC" gives "/importIssues/ABC". The project name is appended unescaped.
    sb.append("/").append(project);
    return sb.toString();
  }

}
