/*
 * Writes priorities as a "list" of "priority" elements, marshalled through the Priority class.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.Priority;

public class priority_Transform {
  public static void toXml(Iterable<priority> o, OutputStream out) {
    XmlTransform.toXml(Priority.class, "priority", o, out);
  }
}
