/*
 * Writes errors as a "list" of "error" elements marshalled through Error.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.Error;

public class error_Transform {
  public static void toXml(Iterable<error> o, OutputStream out) {
    XmlTransform.toXml(Error.class, "error", o, out);
  }
}
