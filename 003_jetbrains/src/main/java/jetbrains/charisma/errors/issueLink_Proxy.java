/*
 * Parses XML into issueLink_Proxy records holding five string attributes of an issue link.
 * fromStream and listFromStream build a JDOM document with the builder from newSafeBuilder and
 * pass its root element to fromElement or listFromElement. listFromElement calls fromElement once
 * for each child element. Each attribute is copied only when present and is converted from text by
 * the typeConvertManager bean found through ServiceLocator, so an absent attribute leaves its
 * field null. Any parse or conversion exception raised by the stream methods is rethrown wrapped
 * in a RuntimeException.
 */
package jetbrains.charisma.errors;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class issueLink_Proxy {
  public String typeInward;
  public String typeOutward;
  public String typeName;
  public String target;
  public String source;

  public static issueLink_Proxy fromStream(InputStream ins) {
    try {
      return fromElement(newSafeBuilder().build(ins).getRootElement());
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public static List<issueLink_Proxy> listFromStream(InputStream ins) {
    try {
      return listFromElement(newSafeBuilder().build(ins).getRootElement());
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  // Parser that does not resolve external entities or DTDs
  private static SAXBuilder newSafeBuilder() {
    SAXBuilder builder = new SAXBuilder();
    // Turning off these three features stops the parser from fetching general entities, parameter
    // entities or an external DTD named by the input; they apply to every document built with this
    // builder.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder;
  }

  public static issueLink_Proxy fromElement(Element root) {
    issueLink_Proxy res = new issueLink_Proxy();
    Attribute _attr_typeInward = root.getAttribute("typeInward");
    // Each attribute follows the same pattern: a missing attribute skips the assignment instead of
    // storing an empty value.
    if (_attr_typeInward != null) {
      res.typeInward = getAttributeValue(_attr_typeInward, String.class);
    }
    Attribute _attr_typeOutward = root.getAttribute("typeOutward");
    if (_attr_typeOutward != null) {
      res.typeOutward = getAttributeValue(_attr_typeOutward, String.class);
    }
    Attribute _attr_typeName = root.getAttribute("typeName");
    if (_attr_typeName != null) {
      res.typeName = getAttributeValue(_attr_typeName, String.class);
    }
    Attribute _attr_target = root.getAttribute("target");
    if (_attr_target != null) {
      res.target = getAttributeValue(_attr_target, String.class);
    }
    Attribute _attr_source = root.getAttribute("source");
    if (_attr_source != null) {
      res.source = getAttributeValue(_attr_source, String.class);
    }
    return res;
  }

  public static List<issueLink_Proxy> listFromElement(Element root) {
    List<issueLink_Proxy> list = ListSequence.fromList(new ArrayList<issueLink_Proxy>());
    // Non-Element entries are skipped, and a root with no children yields an empty list.
    for (Object _child : root.getChildren()) {
      if (_child instanceof Element) {
        ListSequence.fromList(list).addElement(fromElement((Element) _child));
      }
    }
    return list;
  }

  private static <T> T getAttributeValue(Attribute attr, Class<T> type) {
    // The bean is looked up on every call and given the raw attribute text plus the class name,
    // such as java.lang.String; its result is cast to T without a check.
    return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(attr.getValue(), type.getName());
  }
}
