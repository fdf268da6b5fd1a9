/*
 * Answers a GET for the links of one issue at /links/{id}, after before has run the mustBeLoggedIn
 * hook. processUrl resolves the id into the issue field. process asks IssueLinkPrototypeUtil for
 * that issue's accessible non-draft links and wraps each LinkImpl in an issueLink. doAction writes
 * the list as XML with status 200.
 */
package jetbrains.charisma.restold;

import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkImpl;
import jetbrains.exodus.entitystore.Entity;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;

public class Issue_links_get extends Issue_Resource {

  protected Entity issue;

  @Override
  String processUrl(String path) {
    path = super.processUrl(path);
    if(path.startsWith("/links")) {
      // Removes "/links" (6 characters) and the separator, so "/links/ABC-12" yields id "ABC-12"
      // and returns null.
      path = path.substring(6);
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
    this.mustBeLoggedIn.before();
    super.before();
  }

  public List<issueLink> process() {
    // Filtering by access and draft state happens in getAccessibleNonDraftLinks. Here each link
    // maps to a one-element iterable, which translate flattens into one issueLink per link, and
    // toListSequence builds the list eagerly.
    return Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).translate(new ITranslator2<LinkImpl, issueLink>() {

      public Iterable<issueLink> translate(final LinkImpl it) {
        return new Iterable<issueLink>() {

          public Iterator<issueLink> iterator() {
            return new YieldingIterator<issueLink>() {

              private int __CP__ = 0;

              // State 0 moves to 2, state 2 yields the single issueLink and moves to 1, and any
              // later call ends the iteration.
              @Override
              protected boolean moveToNext() {
                while (true) {
                  switch (__CP__) {
                    case -1:
                      assert false : "Internal error";
                      return false;
                    case 0:
                      __CP__ = 2;
                      continue;
                    case 2:
                      __CP__ = 1;
                      yield(new issueLink(it));
                      return true;
                    default:
                      return false;  //finish                    
                  }
                }
              }
            };
          }
        };
      }
    }).toListSequence();
  }

  @Override
  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    List<issueLink> result = process();
    // Content type and status are set before the body is streamed, because a servlet response
    // cannot change headers once output is committed.
    response.setContentType(outputType.contentType);
    response.setStatus(HttpServletResponse.SC_OK);
    issueLink_Transform.toXml(result, response.getOutputStream());
  }

  /**
   * Path check without side effects: "/links/ABC-12/x" returns "/x", "/links/ABC-12" returns "",
   * and a missing separator gives null.
   */
  public static String test(String path) {
    if (path==null) return null;
    if (path.startsWith("/links")) {
      path = path.substring(6);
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
