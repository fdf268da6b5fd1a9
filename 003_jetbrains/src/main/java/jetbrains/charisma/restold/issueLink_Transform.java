/*
 * Writes links as a "list" of "issueLink" elements, marshalled through the IssueLink class.
 */
package jetbrains.charisma.restold;

import java.io.OutputStream;

import jetbrains.charisma.rest.IssueLink;

public class issueLink_Transform {
  public static void toXml(Iterable<issueLink> o, OutputStream out) {
    XmlTransform.toXml(IssueLink.class, "issueLink", o, out);
  }
}
