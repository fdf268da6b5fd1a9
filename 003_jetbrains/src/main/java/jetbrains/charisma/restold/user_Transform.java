/*
 * Writes one legacy user to the stream through XmlTransform, described by User.class under the
 * element name "user".
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.User;

public class user_Transform {
  public static void toXml(user o, OutputStream out) {
    XmlTransform.toXml(User.class, "user", o, out);
  }
}
