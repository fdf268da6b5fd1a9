/*
 * Base for resources under the /file prefix: it requires a logged-in user and strips the
 * five-character prefix from request paths for subclasses.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.mps.webr.runtime.rest.Resource;

public class File_Resource extends Resource {
  SecurityConstraint mustBeLoggedIn = SecurityConstraint.MUST_BE_LOGGED_IN;

  public void before() {
    mustBeLoggedIn.before();
  }

  public void after() {
  }

  public void doAction(OutputStream out) {

  }

  String processUrl(String url) {
    url = url.substring(5);
    return url;
  }

  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append("file");
    return sb.toString();
  }

  /**
   * Example: "/file" and "/file/" both give "", "/file/abc" gives "/abc", and any path not
   * starting with "/file" gives null.
   */
  public static String test(String url) {
    if(url == null) return null;
    if(url.startsWith("/file")) {
      url = url.substring(5);
      if("/".equals(url)) return url.substring(1);
      return url;
    }
    return null;
  }
}
