/*
 * Writes a fixed XML document, a "login" element holding the text "ok", to the stream. The source
 * argument is never read.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class LoginFix {
  public LoginFix() {
  }

  public static void toXml(LoginFix source, OutputStream os) {
    Element res = new Element("login");
    res.addContent("ok");
    try {
      XMLOutputter outputter = new XMLOutputter();
      outputter.output(res, os);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
