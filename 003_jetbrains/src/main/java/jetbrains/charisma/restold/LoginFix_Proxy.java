/*
 * Parses XML into LoginFix_Proxy objects that carry no data, using a parser set not to resolve
 * external entities. The stream methods parse the document and hand its root element to the
 * element methods.
 */
package jetbrains.charisma.restold;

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
  public LoginFix_Proxy() {
  }

  public static LoginFix_Proxy fromStream(InputStream is) {
    try {
      // Any parse or I/O failure is rethrown unchecked, wrapped in a RuntimeException.
      return fromElement(newBuilder().build(is).getRootElement());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static List<LoginFix_Proxy> listFromStream(InputStream is) {
    try {
      return listFromElement(newBuilder().build(is).getRootElement());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Parser that does not resolve external entities
  private static SAXBuilder newBuilder() {
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return builder;
  }

  /**
   * The element's content is not read, so every proxy built here is the same.
   */
  public static LoginFix_Proxy fromElement(Element element) {
    LoginFix_Proxy res = new LoginFix_Proxy();
    return res;
  }

  public static List<LoginFix_Proxy> listFromElement(Element source) {
    List<LoginFix_Proxy> list = ListSequence.fromList(new ArrayList<LoginFix_Proxy>());
    // Only element children of the root each produce one proxy. Text and other nodes are skipped,
    // so a root with no element children gives an empty list.
    for (Object child : source.getChildren()) {
      if (child instanceof Element) {
        ListSequence.fromList(list).addElement(fromElement(((Element) child)));
      }
    }
    return list;
  }

  private static <T> T getAttributeValue(Attribute atr, Class<T> type) {
    // The conversion is done by the typeConvertManager bean, keyed by the target class name. The
    // cast to T is unchecked.
    TypeConvertManager manager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    return (T) manager.fromString(atr.getValue(), type.getName());
  }
}
