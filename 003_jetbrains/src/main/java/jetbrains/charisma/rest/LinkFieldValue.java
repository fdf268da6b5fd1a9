/*
 * Produces one <value> element that describes a link from a given issue's point of view, with the
 * link type's name and role as attributes and the other issue's id as text. The two-argument
 * constructor derives these from link and issue entities through its eval helpers, and the Link
 * constructor reads them from the link object directly. Getters expose the three values, and the
 * no-argument constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.Link;

@XmlRootElement(name = "value")
@XmlType(name = "LinkFieldValue", propOrder = {"type", "role", "value"})
public class LinkFieldValue {
  @XmlAttribute(name = "type")
  private String type;

  @XmlAttribute(name = "role")
  private String role;

  // Element text rather than an attribute; it holds the linked issue's id.
  @XmlValue
  private String value;

  public LinkFieldValue() {
  }

  public LinkFieldValue(final Entity issue, final Entity link) {
    this.type = evalType(issue, link);
    this.role = evalRole(issue, link);
    this.value = evalValue(issue, link);
  }

  /**
   * One link of the main version's link model, seen from its from issue.
   */
  public LinkFieldValue(final Link link) {
    this.type = link.getLinkTypeName();
    this.role = link.getRole();
    this.value = ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getTo(), "Issue")).getId(link.getTo());
  }

  public String getType() {
    return type;
  }

  public String getRole() {
    return role;
  }

  public String getValue() {
    return value;
  }

  private String evalType(final Entity issue, final Entity link) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "name", String.class, null);
  }

  private String evalRole(final Entity issue, final Entity link) {
    // The inward name is chosen only when the issue is not the outward end and the link type is
    // directed. For a directed type seen from its inward end the result is inwardName, while an
    // undirected type always gives outwardName, whichever end the issue is on.
    return ((!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isOutward(link, issue) && ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "directed", Boolean.class, null)) ? (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "inwardName", String.class, null) : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(link, "linkType"), "outwardName", String.class, null)));
  }

  private String evalValue(final Entity issue, final Entity link) {
    // The id is that of the issue which getLinkedIssue returns for this link and the given issue.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssue(link, issue), "Issue")).getId(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getLinkedIssue(link, issue));
  }
}
