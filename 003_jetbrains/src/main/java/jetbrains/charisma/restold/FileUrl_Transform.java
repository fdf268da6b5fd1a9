package jetbrains.charisma.restold;

import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileUrl_Transform  {

  public static Element toElement(Document doc, FileUrl o) {
    Element root = doc.createElement("FileUrl");
    if(o.url != null) {
      String value = o.url.replaceAll("[\\u0014\\u0016\\u0000-\\u0006]","");
      root.setAttribute("url", value);
    }
    if(o.name != null) {
      String value = o.name.replaceAll("[\\u0014\\u0016\\u0000-\\u0006]","");
      root.setAttribute("name", value);
    }
    return root;
  }

  public static Element toElement(Document doc, Iterable<FileUrl> list) {
    Element root = doc.createElement("list");
    for(FileUrl o : list) {
      root.appendChild(toElement(doc, o));
    }
    return root;
  }

  public static void toXml(FileUrl o, OutputStream out) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Transformer tr = TransformerFactory.newInstance().newTransformer();
      doc.appendChild(FileUrl_Transform.toElement(doc, o));
      tr.transform(new DOMSource(doc), new StreamResult(out));
    } catch(Exception e) {
    }
  }

  public static void toXml(Iterable<FileUrl> o, OutputStream out) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Transformer tr = TransformerFactory.newInstance().newTransformer();
      doc.appendChild(FileUrl_Transform.toElement(doc, o));
      tr.transform(new DOMSource(doc), new StreamResult(out));
    } catch(Exception e) {
    }
  }

  public String x;

  public List<FileUrl_Transform> list;

}
