/*
 * Serves as XML the states that count as resolved. processUrl strips "/resolutions". process
 * fetches the "issueState" bean's bundle, asks its StatesBundleImpl wrapper for the resolved
 * entries, and wraps each entity whole in a resolution. doAction writes that list with status 200.
 * process reads no project data, and before adds nothing beyond the inherited step.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.exodus.entitystore.Entity;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;

public class Project_resolutions_get extends Project_Resource {
  /*package*/ String processUrl(String url) {
    url = super.processUrl(url);
    // "/resolutions" is twelve characters long, so "/resolutions/x" leaves "/x" and the bare
    // prefix leaves "".
    if (!(url.startsWith("/resolutions"))) {
      return null;
    }
    url = url.substring(12);
    return url;
  }

  public void before() {
    super.before();
  }

  public List<resolution> process() {
    // Only the resolved states of the state field's bundle are listed, in that order.
    return Sequence.fromIterable(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle(), "StatesBundle")).getResolved(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle())).translate(new ITranslator2<Entity, resolution>() {
      public Iterable<resolution> translate(final Entity s) {
        return new Iterable<resolution>() {
          public Iterator<resolution> iterator() {
            return new YieldingIterator<resolution>() {
              private int __CP__ = 0;

              // Each resolved state produces exactly one resolution: state 0 moves to 2, 2 yields
              // and moves to 1, and 1 ends at default.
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
                      // The entity itself is handed over, so the properties that reach the output
                      // are chosen by resolution and resolution_Transform.
                      yield(new resolution(s));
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
    }).toListSequence();
  }

  public void doAction(HttpServletResponse response, OutputType outputType) throws IOException {
    // The list is complete before the header and status are set and the XML body is streamed.
    List<jetbrains.charisma.restold.resolution> ret = this.process();
    response.setContentType(outputType.contentType);
    response.setStatus(200);
    resolution_Transform.toXml(ret, response.getOutputStream());
  }

  /**
   * Static check with the same prefix rule: null, or a path not starting with "/resolutions",
   * gives null.
   */
  public static String test(String url) {
    if (url == null) {
      return null;
    }
    if (!(url.startsWith("/resolutions"))) {
      return null;
    }
    url = url.substring(12);
    return url;
  }

  /**
   * Always yields "", as the builder stays empty.
   */
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    return sb.toString();
  }
}
