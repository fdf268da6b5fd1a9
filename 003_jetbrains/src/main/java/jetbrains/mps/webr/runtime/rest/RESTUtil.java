package jetbrains.mps.webr.runtime.rest;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Text form of REST answers.
 */
public class RESTUtil {
  private RESTUtil() {
  }

  /**
   * The element as XML text.
   */
  public static String asString(Element element) {
    return new XMLOutputter(Format.getCompactFormat().setEncoding("UTF-8")).outputString(element);
  }
}
