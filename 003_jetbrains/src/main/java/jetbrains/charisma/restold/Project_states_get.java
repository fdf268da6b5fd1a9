/*
 * Serves every state of the state field as XML. processUrl strips "/states". process wraps the
 * "issueState" bean's bundle as a StatesBundleImpl and takes its sorted entries. Each entry
 * becomes a state carrying its name and its resolved flag. doAction writes the list with status
 * 200, and before adds no step of its own.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.customfields.complex.state.StatesBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.rest.OutputType;

public class Project_states_get extends Project_Resource {
  /*package*/ String processUrl(String url) {
    url = super.processUrl(url);
    // "/states" is seven characters long, so "/states/x" leaves "/x" and "/states" leaves "".
    if (!(url.startsWith("/states"))) {
      return null;
    }
    url = url.substring(7);
    return url;
  }

  public void before() {
    super.before();
  }

  public List<state> process() {
    // The values of the state field's bundle; the project is not involved.
    return Sequence.fromIterable(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle(), "StatesBundle")).getSorted(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getFieldBundle())).translate(new ITranslator2<Entity, state>() {
      public Iterable<state> translate(final Entity s) {
        return new Iterable<state>() {
          public Iterator<state> iterator() {
            return new YieldingIterator<state>() {
              private int __CP__ = 0;

              // Single-yield generator: 0 goes to 2, 2 emits one state and goes to 1, and 1 hits
              // default and stops.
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
                      // Both properties pass null as the default, so a state lacking isResolved
                      // gives a null Boolean rather than false.
                      yield(new state(PrimitiveAssociationSemantics.<String>get(s, "name", String.class, null), PrimitiveAssociationSemantics.<Boolean>get(s, "isResolved", Boolean.class, null)));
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
    // The list is built first, then the content type and status are set, and only then is the XML
    // streamed.
    List<jetbrains.charisma.restold.state> ret = this.process();
    response.setContentType(outputType.contentType);
    response.setStatus(200);
    state_Transform.toXml(ret, response.getOutputStream());
  }

  /**
   * Null or a path without the "/states" prefix gives null; otherwise the rest of the path is
   * returned.
   */
  public static String test(String url) {
    if (url == null) {
      return null;
    }
    if (!(url.startsWith("/states"))) {
      return null;
    }
    url = url.substring(7);
    return url;
  }

  /**
   * Always returns "", since nothing is appended.
   */
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    return sb.toString();
  }
}
