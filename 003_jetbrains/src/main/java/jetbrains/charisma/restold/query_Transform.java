/*
 * Writes saved searches as a "list" of "query" elements through Query.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.Query;

public class query_Transform {
  public static void toXml(Iterable<query> o, OutputStream out) {
    XmlTransform.toXml(Query.class, "query", o, out);
  }
}
