/*
 * Parses an XML document from a stream into a user_Proxy holding the fullName and email attributes
 * of the root element. fromStream builds the document and passes its root to fromElement.
 * fromElement copies each attribute that is present, converting it through the typeConvertManager
 * bean, and an absent attribute leaves its field null. Any parse or conversion failure reaches the
 * caller as a RuntimeException that wraps the cause.
 */
package jetbrains.charisma.restold;

import java.io.InputStream;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A user read from another instance: the attributes of its user element.
 */
public class user_Proxy  {
  public String fullName;
  public String email;

  public static user_Proxy fromStream(InputStream s) {
    try {
      SAXBuilder builder = new SAXBuilder();
      // With external entities and external DTD loading turned off, the parser reads only the
      // bytes of the stream and fetches nothing named inside it.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = builder.build(s);
      return fromElement(doc.getRootElement());
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static user_Proxy fromElement(Element x) {
    user_Proxy res = new user_Proxy();
    Attribute fullName = x.getAttribute("fullName");
    if(fullName != null) res.fullName = getAttributeValue(fullName, String.class);
    Attribute email = x.getAttribute("email");
    if(email != null) res.email = getAttributeValue(email, String.class);
    return res;
  }

  private static <T> T getAttributeValue(Attribute attribute, Class<T> type) {
    // The bean is looked up again on every call, and the converter is chosen by the target class's
    // name.
    return (T) ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(attribute.getValue(), type.getName());
  }
}
