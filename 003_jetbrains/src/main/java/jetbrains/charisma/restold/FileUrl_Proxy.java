/*
 * Reads FileUrl data back from XML. A stream is parsed with JDOM, and then either the root element
 * becomes one proxy or each child element of the root becomes one. Attribute text is converted
 * through the shared type converter bean.
 */
package jetbrains.charisma.restold;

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

public class FileUrl_Proxy  {
  public String url;
  public String name;

  public static FileUrl_Proxy fromStream(InputStream s) {
    try {
      Document doc = new SAXBuilder().build(s);
      return fromElement(doc.getRootElement());
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static List<FileUrl_Proxy> listFromStream(InputStream s) {
    try {
      SAXBuilder builder = new SAXBuilder();
      // External general and parameter entities and external DTD loading are switched off before
      // the list form is parsed.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = builder.build(s);
      return listFromElement(doc.getRootElement());
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static FileUrl_Proxy fromElement(Element x) {
    FileUrl_Proxy res = new FileUrl_Proxy();
    Attribute url = x.getAttribute("url");
    // A missing attribute leaves the field null instead of failing.
    if(url != null) res.url = getAttributeValue(url, String.class);
    Attribute name = x.getAttribute("name");
    if(name != null) res.name = getAttributeValue(name, String.class);
    return res;
  }

  public static List<FileUrl_Proxy> listFromElement(Element x) {
    List<FileUrl_Proxy> res = ListSequence.fromList(new ArrayList<FileUrl_Proxy>());
    List children = x.getChildren();
    for (Object y : children) {
      // Text and whitespace nodes between elements are skipped, so only element children produce
      // entries, in document order.
      if(y instanceof Element) ListSequence.fromList(res).addElement(fromElement((Element)y));
    }
    return res;
  }

  private static <T> T getAttributeValue(Attribute attribute, Class<T> type) {
    // Conversion is looked up by the target type's class name, and the unchecked cast relies on
    // the converter returning that type.
    return (T) ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(attribute.getValue(), type.getName());
  }
}
