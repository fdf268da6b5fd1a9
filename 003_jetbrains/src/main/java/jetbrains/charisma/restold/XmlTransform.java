/*
 * Both methods build a JAXB context for the given bean class and wrap each value in a JAXBElement
 * whose name the caller passes in, so the element name does not come from the class's annotations.
 * Any failure, from marshalling or the transformer, surfaces as a RuntimeException wrapping the
 * cause.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes the legacy REST handlers' answers: each value is the main REST API's bean of the same data,
 * written as an element named after the handler's type; a list goes inside a "list" element, as
 * FileUrl_Transform writes it.
 */
class XmlTransform {
  private XmlTransform() {
  }

  static <T> void toXml(Class<T> type, String name, T o, OutputStream out) {
    try {
      JAXBContext.newInstance(type).createMarshaller().marshal(new JAXBElement<T>(new QName(name), type, o), out);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static <T> void toXml(Class<T> type, String name, Iterable<? extends T> list, OutputStream out) {
    try {
      // Marshals every value into one in-memory DOM under a single "list" root, then copies that
      // tree to the stream, so the output has one root; an empty iterable yields just an empty
      // list element.
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.appendChild(doc.createElement("list"));
      Marshaller marshaller = JAXBContext.newInstance(type).createMarshaller();
      for (T o : list) {
        marshaller.marshal(new JAXBElement<T>(new QName(name), type, o), doc.getDocumentElement());
      }
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
