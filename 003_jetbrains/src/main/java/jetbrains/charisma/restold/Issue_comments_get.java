/*
 * Answers a GET for the comments of one issue at /comments/{id}. processUrl resolves the id into
 * the issue field, as the other issue resources do. process reads the issue's "comments"
 * association, keeps those that pass a READ access check and converts each to a comment object.
 * doAction writes the list as XML with status 200.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Issue_comments_get extends Issue_Resource {

  protected Entity issue;

  @Override
  String processUrl(String path) {
    path = super.processUrl(path);
    if(path.startsWith("/comments")) {
      // Removes the nine characters of "/comments" plus the separator, so "/comments/ABC-12"
      // yields id "ABC-12" and returns null.
      path = path.substring(9);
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

  public List<comment> process() {
    // The access check runs once per comment entity, so comments the caller cannot READ are
    // dropped from the list instead of failing the request.
    return Sequence.fromIterable(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany(issue, "comments"))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(it, "IssueComment")).isAccessible(Operation.READ, it);
      }
    }).translate(new ITranslator2<Entity, comment>() {

      // Each accepted entity maps to a one-element iterable; translate flattens these, giving
      // exactly one comment per entity.
      public Iterable<comment> translate(final Entity it) {
        return new Iterable<comment>() {

          public Iterator<comment> iterator() {
            return new YieldingIterator<comment>() {

              private int __CP__ = 0;

              // State 0 moves to 2, state 2 yields the single comment and moves to 1, and any
              // later call falls to default and ends the iteration; __CP__ is only ever set to 2
              // or 1.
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
                      yield(new comment(it));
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
    // toListSequence has already run the whole chain, so every access check and conversion is
    // finished before any header or byte is written.
    List<comment> result = process();
    response.setContentType(outputType.contentType);
    response.setStatus(HttpServletResponse.SC_OK);
    comment_Transform.toXml(result, response.getOutputStream());
  }

  /**
   * Same path check as processUrl without side effects, e.g. "/comments/ABC-12/x" returns "/x" and
   * "/comments/ABC-12" returns "".
   */
  public static String test(String path) {
    if (path==null) return null;
    if (path.startsWith("/comments")) {
      path = path.substring(9);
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
