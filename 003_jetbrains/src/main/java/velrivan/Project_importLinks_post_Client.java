/*
 * Builds the path of the link import request, which is appended after "/project".
 */
package velrivan;

/**
 * /importLinks/{projectName} POST
 */
public class Project_importLinks_post_Client {
  public static String calculateUrl(String project) {
    StringBuilder sb = new StringBuilder();
    sb.append("/importLinks");
    // "ABC" gives "/importLinks/ABC". The project name is appended unescaped.
    sb.append("/").append(project);
    return sb.toString();
  }

}
