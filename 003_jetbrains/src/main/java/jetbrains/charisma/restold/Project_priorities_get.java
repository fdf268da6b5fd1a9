/*
 * Serves the priority values as XML. processUrl strips "/priorities" from the path the parent
 * leaves. process reads the field bundle of the "issuePriority" bean, takes its entries in the
 * bundle's sorted order, and turns each into a priority with a name and an ordinal. doAction
 * writes that list with status 200. before adds no login step of its own.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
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

public class Project_priorities_get extends Project_Resource {
  /*package*/ String processUrl(String url) {
    url = super.processUrl(url);
    // "/priorities" is eleven characters long, so "/priorities/x" leaves "/x" and "/priorities"
    // alone leaves "".
    if (!(url.startsWith("/priorities"))) {
      return null;
    }
    url = url.substring(11);
    return url;
  }

  public void before() {
    super.before();
  }

  public List<priority> process() {
    // The values of the priority field's bundle, in its order.
    return Sequence.fromIterable(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getFieldBundle(), "EnumFieldsBundle")).getSorted(((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getFieldBundle())).translate(new ITranslator2<Entity, priority>() {
      public Iterable<priority> translate(final Entity p) {
        return new Iterable<priority>() {
          public Iterator<priority> iterator() {
            return new YieldingIterator<priority>() {
              private int __CP__ = 0;

              // One-shot generator: state 0 moves to 2, state 2 yields a single priority and moves
              // to 1, and default then ends it.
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
                      // "<no priority>" and -1 are passed as the defaults for name and ordinal.
                      yield(new priority(PrimitiveAssociationSemantics.<String>get(p, "name", String.class, "<no priority>"), PrimitiveAssociationSemantics.<Integer>get(p, "ordinal", Integer.class, -1)));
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
    // The whole list is built before the response is touched, so a failure in process leaves
    // content type and status unset by this method.
    List<jetbrains.charisma.restold.priority> ret = this.process();
    response.setContentType(outputType.contentType);
    response.setStatus(200);
    priority_Transform.toXml(ret, response.getOutputStream());
  }

  /**
   * Applies the same prefix rule as processUrl but is static and null-tolerant: null or a path
   * without the prefix gives null.
   */
  public static String test(String url) {
    if (url == null) {
      return null;
    }
    if (!(url.startsWith("/priorities"))) {
      return null;
    }
    url = url.substring(11);
    return url;
  }

  /**
   * Always returns "", since nothing is appended to the builder.
   */
  public static String calculateUrl() {
    StringBuilder sb = new StringBuilder();
    return sb.toString();
  }
}
