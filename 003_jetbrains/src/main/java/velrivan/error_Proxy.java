/*
 * Turns an XML response into error_Proxy objects, each holding an optional message. The stream
 * methods build a JDOM document with external entity and DTD loading switched off, then map either
 * the root element or each of its child elements. Parse and IO failures come back as a
 * RuntimeException with the cause kept. ImportProject uses listFromStream to read the reply of the
 * project-wide import.
 */
package velrivan;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class error_Proxy {

  /**
   * Stays null when the element has no message attribute.
   */
  public String message;

  public static error_Proxy fromStream(InputStream s) {
    try {
      return fromElement(newBuilder().build(s).getRootElement());
    } catch (Exception ee) {
      throw new RuntimeException(ee);
    }
  }

  public static List<error_Proxy> listFromStream(InputStream s) {
    try {
      return listFromElement(newBuilder().build(s).getRootElement());
    } catch (Exception ee) {
      throw new RuntimeException(ee);
    }
  }

  public static error_Proxy fromElement(Element element) {
    error_Proxy res = new error_Proxy();
    Attribute attr;
    attr = element.getAttribute("message");
    if (attr != null) {
      // The attribute text passes through the converter bean registered as "typeConvertManager",
      // which must be available when this runs.
      res.message = getAttributeValue(attr, String.class);
    }
    return res;
  }

  /**
   * For a root with three child elements, the result holds three objects in document order. Text
   * and other non-element children are ignored, and a root with no child elements gives an empty
   * list.
   */
  public static List<error_Proxy> listFromElement(Element root) {
    List<error_Proxy> list = ListSequence.fromList(new ArrayList<error_Proxy>());
    for (Object element : root.getChildren()) {
      if (element instanceof Element) {
        ListSequence.fromList(list).addElement(fromElement((Element) element));
      }
    }
    return list;
  }

  private static SAXBuilder newBuilder() {
    // The external entity and DTD features keep parsing limited to the response body.
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder;
  }

  private static <T> T getAttributeValue(Attribute attribute, Class<T> type) {
    return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(attribute.getValue(), type.getName());
  }
}
