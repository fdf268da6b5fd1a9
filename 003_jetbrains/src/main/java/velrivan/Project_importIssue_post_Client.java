/*
 * Builds the path of the single-issue import request, which is appended after "/project".
 */
package velrivan;

/**
 * /importIssue/{projectName} POST
 */
public class Project_importIssue_post_Client {
  public static String calculateUrl(String project) {
    StringBuilder sb = new StringBuilder();
    sb.append("/importIssue");
    // "ABC" gives "/importIssue/ABC". The project name is appended unescaped.
    sb.append("/").append(project);
    return sb.toString();
  }

}
