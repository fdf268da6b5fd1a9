/*
 * Parses an XML comments list into a tree of plain objects: listFromStream builds a JDOM document
 * and hands its root to listFromElement, which turns every child element into one comment_Proxy
 * through fromElement, which in turn recurses into a "replies" child. Attribute strings are
 * converted by the typeConvertManager bean, looked up again for each attribute.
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

/**
 * A comment read from another instance's comments list: its attributes, and its replies.
 */
public class comment_Proxy  {
  public String text;
  public String author;
  public Long created;
  public List<comment_Proxy> replies;

  public static List<comment_Proxy> listFromStream(InputStream s) {
    try {
      SAXBuilder builder = new SAXBuilder();
      // Disables external general and parameter entities and external DTD loading, so the parser
      // does not fetch or expand them while building.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = builder.build(s);
      return listFromElement(doc.getRootElement());
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static comment_Proxy fromElement(Element x) {
    comment_Proxy res = new comment_Proxy();
    Attribute text = x.getAttribute("text");
    // Absent attributes leave their field null, and a missing replies child leaves replies null
    // rather than an empty list.
    if(text != null) res.text = getAttributeValue(text, String.class);
    Attribute author = x.getAttribute("author");
    if(author != null) res.author = getAttributeValue(author, String.class);
    Attribute created = x.getAttribute("created");
    if(created != null) res.created = getAttributeValue(created, Long.class);
    Element replies = x.getChild("replies");
    if(replies != null) res.replies = listFromElement(replies);
    return res;
  }

  public static List<comment_Proxy> listFromElement(Element x) {
    List<comment_Proxy> res = ListSequence.fromList(new ArrayList<comment_Proxy>());
    List children = x.getChildren();
    // Text and other non-element children are skipped, so whitespace between elements adds
    // nothing; the child element's name is not checked.
    for (Object y : children) {
      if(y instanceof Element) ListSequence.fromList(res).addElement(fromElement((Element)y));
    }
    return res;
  }

  private static <T> T getAttributeValue(Attribute attribute, Class<T> type) {
    return (T) ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(attribute.getValue(), type.getName());
  }
}
