/*
 * Reads XML into FileUrl_Proxy objects that carry a url and a name. The stream methods parse the
 * input with SAXBuilder and pass the root element on: fromElement reads the root's own attributes,
 * and listFromElement builds one object per child element. Attribute text is converted through the
 * "typeConvertManager" bean, which is looked up on each conversion.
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

public class FileUrl_Proxy {
  /**
   * Stays null when the element has no "url" attribute, and the same holds for name.
   */
  public String url;
  public String name;

  public static FileUrl_Proxy fromStream(InputStream is) {
    try {
      SAXBuilder builder = new SAXBuilder();
      Document doc = builder.build(is);
      Element root = doc.getRootElement();
      return fromElement(root);
    } catch (Exception t) {
      throw new RuntimeException(t);
    }
  }

  public static List<FileUrl_Proxy> listFromStream(InputStream is) {
    try {
      SAXBuilder builder = new SAXBuilder();
      Document doc = builder.build(is);
      Element root = doc.getRootElement();
      return listFromElement(root);
    } catch (Exception t) {
      throw new RuntimeException(t);
    }
  }

  public static FileUrl_Proxy fromElement(Element root) {
    FileUrl_Proxy res = new FileUrl_Proxy();
    Attribute urlAttr = root.getAttribute("url");
    // Only attributes that are present are read, so a missing one leaves its field null instead of
    // failing.
    if (urlAttr != null) {
      res.url = getAttributeValue(urlAttr, String.class);
    }
    Attribute nameAttr = root.getAttribute("name");
    if (nameAttr != null) {
      res.name = getAttributeValue(nameAttr, String.class);
    }
    return res;
  }

  public static List<FileUrl_Proxy> listFromElement(Element root) {
    List<FileUrl_Proxy> list = ListSequence.fromList(new ArrayList<FileUrl_Proxy>());
    // Each child element becomes one object, in document order. A root with no child elements
    // gives an empty list.
    for (Object o : root.getChildren()) {
      if (!(o instanceof Element)) {
        continue;
      }
      ListSequence.fromList(list).addElement(fromElement((Element) o));
    }
    return list;
  }

  /**
   * The raw attribute text and the target class name go to the converter. The cast to T is
   * unchecked.
   */
  private static <T> T getAttributeValue(Attribute attribute, Class<T> clazz) {
    return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(attribute.getValue(), clazz.getName());
  }
}
