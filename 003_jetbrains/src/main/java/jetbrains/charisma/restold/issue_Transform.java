/*
 * One issue is written as a lone "issue" element, several as a "list" of them, both through
 * IssueOld.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.IssueOld;

public class issue_Transform {
  public static void toXml(issue o, OutputStream out) {
    XmlTransform.toXml(IssueOld.class, "issue", o, out);
  }

  public static void toXml(Iterable<issue> o, OutputStream out) {
    XmlTransform.toXml(IssueOld.class, "issue", o, out);
  }
}
