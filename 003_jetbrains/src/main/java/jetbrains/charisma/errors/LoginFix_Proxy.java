/*
 * Parses XML into LoginFix_Proxy objects, which hold no fields. The stream methods build a JDOM
 * document with SAXBuilder and pass its root to fromElement or listFromElement. fromElement does
 * not look at the element and returns a new empty instance, so only the number of child elements
 * shapes the list result.
 */
package jetbrains.charisma.errors;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class LoginFix_Proxy {
  public static LoginFix_Proxy fromStream(InputStream is) {
    try {
      SAXBuilder builder = new SAXBuilder();
      Document doc = builder.build(is);
      Element root = doc.getRootElement();
      return fromElement(root);
    } catch (Exception t) {
      // Parse or I/O failures are wrapped in a RuntimeException, with the original exception kept
      // as the cause.
      throw new RuntimeException(t);
    }
  }

  public static List<LoginFix_Proxy> listFromStream(InputStream is) {
    try {
      SAXBuilder builder = new SAXBuilder();
      Document doc = builder.build(is);
      Element root = doc.getRootElement();
      return listFromElement(root);
    } catch (Exception t) {
      throw new RuntimeException(t);
    }
  }

  public static LoginFix_Proxy fromElement(Element root) {
    LoginFix_Proxy res = new LoginFix_Proxy();
    return res;
  }

  public static List<LoginFix_Proxy> listFromElement(Element root) {
    List<LoginFix_Proxy> list = ListSequence.fromList(new ArrayList<LoginFix_Proxy>());
    // Each child element yields one instance, whatever its name or attributes. A root without
    // child elements gives an empty list.
    for (Object o : root.getChildren()) {
      if (!(o instanceof Element)) {
        continue;
      }
      ListSequence.fromList(list).addElement(fromElement((Element) o));
    }
    return list;
  }

  /**
   * Converts the attribute text to clazz by passing the class name to the converter bean, which is
   * fetched by name on each call.
   */
  private static <T> T getAttributeValue(Attribute attribute, Class<T> clazz) {
    return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(attribute.getValue(), clazz.getName());
  }
}
