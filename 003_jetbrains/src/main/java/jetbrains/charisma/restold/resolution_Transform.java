/*
 * Writes resolved states as a "list" of "resolution" elements marshalled through Resolution.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.Resolution;

public class resolution_Transform {
  public static void toXml(Iterable<resolution> o, OutputStream out) {
    XmlTransform.toXml(Resolution.class, "resolution", o, out);
  }
}
