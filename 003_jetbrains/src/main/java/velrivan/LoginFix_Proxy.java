/*
 * Turns an XML response into LoginFix_Proxy objects, which carry no fields. fromStream and
 * listFromStream build a JDOM document from the stream and hand its root element to fromElement or
 * listFromElement. Any parse or IO failure is rethrown as a RuntimeException. Because fromElement
 * ignores the element's content, parsing serves only to consume the response and to fail when it
 * is not well-formed XML.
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

public class LoginFix_Proxy {

  public static LoginFix_Proxy fromStream(InputStream s) {
    try {
      return fromElement(newBuilder().build(s).getRootElement());
    } catch (Exception ee) {
      // Wrapping keeps callers free of checked exceptions, with the original cause kept.
      throw new RuntimeException(ee);
    }
  }

  public static List<LoginFix_Proxy> listFromStream(InputStream s) {
    try {
      return listFromElement(newBuilder().build(s).getRootElement());
    } catch (Exception ee) {
      throw new RuntimeException(ee);
    }
  }

  public static LoginFix_Proxy fromElement(Element element) {
    LoginFix_Proxy res = new LoginFix_Proxy();
    // The element is not read, so every element maps to an empty object.
    return res;
  }

  public static List<LoginFix_Proxy> listFromElement(Element root) {
    List<LoginFix_Proxy> list = ListSequence.fromList(new ArrayList<LoginFix_Proxy>());
    // Only Element children are kept; any non-element children are skipped.
    for (Object element : root.getChildren()) {
      if (element instanceof Element) {
        ListSequence.fromList(list).addElement(fromElement((Element) element));
      }
    }
    return list;
  }

  private static SAXBuilder newBuilder() {
    SAXBuilder builder = new SAXBuilder();
    // These three features stop the parser from resolving external entities or loading an external
    // DTD, so parsing reads only the response itself.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder;
  }

  private static <T> T getAttributeValue(Attribute attribute, Class<T> type) {
    // Converts the raw attribute text to the target type through the converter bean looked up by
    // name on each call.
    return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(attribute.getValue(), type.getName());
  }
}
