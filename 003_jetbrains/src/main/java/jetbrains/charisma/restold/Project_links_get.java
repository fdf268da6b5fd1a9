/*
 * Serves the links of one project's issues as XML. processUrl cuts the "/links/<project>" segment
 * off the path and resolves the project into proj. before runs the login hook and then the
 * inherited setup. process walks the project's issues, keeps those the caller may read, and
 * gathers each kept issue's accessible non-draft links, which doAction then writes out. The static
 * test and calculateUrl work on paths without an instance.
 */
package jetbrains.charisma.restold;

import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Project_links_get extends Project_Resource {
  /**
   * Set by processUrl from the path token and read by process, so processUrl has to run first.
   */
  protected Entity proj;

  /*package*/ String processUrl(String url) {
    url = super.processUrl(url);
    if (!(url.startsWith("/links"))) {
      return null;
    }
    // Drops the six characters of "/links", and the next line drops the separating slash after it.
    url = url.substring(6);
    url = url.substring(1);
    String token;
    int index;
    // Splits off the project token: "/links/P1/extra" gives token "P1" and remainder "/extra",
    // while "/links/P1" gives token "P1" and a null remainder.
    if (((index = url.indexOf('/')) >= 0)) {
      token = url.substring(0, index);
      url = url.substring(index);
    } else {
      token = url;
      url = null;
    }
    // The token is resolved through projectById, and the remainder is returned for further
    // matching.
    this.proj = this.projectById(token);
    return url;
  }

  public void before() {
    // The login hook runs before the inherited setup, so the inherited step only runs once it has
    // passed.
    mustBeLoggedIn.before();
    super.before();
  }

  public List<issueLink> process() {
    final List<jetbrains.charisma.restold.issueLink> links = ListSequence.fromList(new ArrayList<issueLink>());
    // Issues come from the project's "issues" association, typed as "Issue". An issue is kept only
    // if its IssueImpl wrapper grants the READ operation on it.
    Sequence.fromIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(this.proj, "issues"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        IssueImpl wrapped = (IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue");
        return wrapped.isAccessible(OperationImpl.READ.get(), it);
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity i) {
        // Links of each kept issue are appended in turn, so the result is grouped by issue in the
        // order the association yields them.
        ListSequence.fromList(links).addSequence(Sequence.fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(i)).translate(new ITranslator2<LinkImpl, issueLink>() {
          public Iterable<issueLink> translate(final LinkImpl link) {
            return new Iterable<issueLink>() {
              public Iterator<issueLink> iterator() {
                return new YieldingIterator<issueLink>() {
                  private int __CP__ = 0;

                  // One-shot generator: state 0 moves to 2, state 2 yields one issueLink and moves
                  // to 1, and state 1 falls to default and ends. Each link therefore maps to
                  // exactly one issueLink.
                  protected boolean moveToNext() {
                    do {
                      switch (__CP__) {
                        case -1:
                          assert false : "Internal error";
                          return false;
                        case 0: {
                          __CP__ = 2;
                          break;
                        }
                        case 2: {
                          __CP__ = 1;
                          yield(new issueLink(link));
                          return true;
                        }
                        default: {
                          return false;
                        }
                      }
                    } while (true);
                  }
                };
              }
            };
          }
        }));
      }
    });
    return links;
  }

  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    List<jetbrains.charisma.restold.issueLink> ret = this.process();
    // Content type and status are set before any body bytes, because a servlet response ignores
    // them once output is committed.
    response.setContentType(outputType.contentType);
    response.setStatus(200);
    issueLink_Transform.toXml(ret, response.getOutputStream());
  }

  /**
   * Checks a path without touching state. Null, or a path not starting with "/links/", gives null;
   * "/links/P1" gives "" and "/links/P1/x" gives "/x".
   */
  public static String test(String url) {
    if (url == null) {
      return null;
    }
    if (!(url.startsWith("/links"))) {
      return null;
    }
    url = url.substring(6);
    if (url.charAt(0) != '/') {
      return null;
    }
    url = url.substring(1);
    int index = url.indexOf('/');
    if (index >= 0) {
      url = url.substring(index);
    } else {
      url = "";
    }
    return url;
  }

  /**
   * Returns a slash plus the given value, so "P1" gives "/P1", with no "/links" prefix.
   */
  public static String calculateUrl(String proj) {
    StringBuilder sb = new StringBuilder();
    sb.append("/" + proj);
    return sb.toString();
  }
}
