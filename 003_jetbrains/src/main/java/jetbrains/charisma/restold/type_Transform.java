/*
 * Writes a sequence of legacy types to the stream through XmlTransform, described by Type.class
 * under the element name "type".
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.Type;

public class type_Transform {
  public static void toXml(Iterable<type> o, OutputStream out) {
    XmlTransform.toXml(Type.class, "type", o, out);
  }
}
