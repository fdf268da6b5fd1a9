/*
 * Answers a GET for one issue at /byid/{id}. processUrl strips the prefix and resolves the next
 * segment through issueById into the issue field. process wraps that entity, and doAction writes
 * it as XML.
 */
package jetbrains.charisma.restold;

import jetbrains.exodus.entitystore.Entity;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.rest.OutputType;

public class Issue_byid_get extends Issue_Resource {

  protected Entity issue;

  @Override
  String processUrl(String path) {
    path = super.processUrl(path);
    if(path.startsWith("/byid")) {
      // Drops "/byid" and then one more character, taken as the separator. For "/byid/ABC-12/x"
      // the id is "ABC-12" and "/x" is returned, while "/byid/ABC-12" returns null.
      path = path.substring(5);
      path = path.substring(1);
      int res_idx = path.indexOf('/');
      String res_val;
      if(res_idx >= 0) {
        res_val = path.substring(0, res_idx);
        path = path.substring(res_idx);
      } else {
        res_val = path;
        path = null;
      }
      issue = issueById(res_val);

      return path;
    } else {
      return null;
    }
  }

  @Override
  public void before() {
    // The mustBeLoggedIn hook runs before the inherited before().
    this.mustBeLoggedIn.before();
    super.before();
  }

  public issue process() {
    return new issue(this.issue);
  }

  @Override
  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    issue result = process();
    response.setContentType(outputType.contentType);
    response.setStatus(HttpServletResponse.SC_OK);
    issue_Transform.toXml(result, response.getOutputStream());
  }

  /**
   * Checks the same shape as processUrl without touching state, returning the rest of the path
   * after the id, "" when the id ends it, or null when the prefix or the following '/' is missing.
   */
  public static String test(String path) {
    if (path==null) return null;
    if (path.startsWith("/byid")) {
      path = path.substring(5);
      if(path.charAt(0) == '/') {
        path = path.substring(1);
        int res_idx = path.indexOf('/');
        if(res_idx >= 0) {
          path = path.substring(res_idx);
        } else {
          path = "";
        }
      } else {
        return null;
      }

      return path;
    } else {
      return null;
    }
  }

  public static String calculateUrl(String issue) {
    StringBuilder sb = new StringBuilder();
    sb.append("/" + issue);
    return sb.toString();
  }
}
