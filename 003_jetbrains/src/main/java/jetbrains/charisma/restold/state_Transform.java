/*
 * Writes states as a "list" of "state" elements, marshalled through State.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.State;

public class state_Transform {
  public static void toXml(Iterable<state> o, OutputStream out) {
    XmlTransform.toXml(State.class, "state", o, out);
  }
}
