/*
 * Flattens an issue link into XML attributes: the inward and outward role names, the link type
 * name, and the ids of the source and target issues. Each value is read once in the constructor
 * from the Link. The linked issues are reduced to id strings through IssueImpl.getId, so the
 * element refers to issues by id instead of nesting them.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.Link;

@XmlRootElement(
  name = "issueLink"
)
@XmlType(
  name = "IssueLink"
)
public class IssueLink {
  @XmlAttribute(name = "typeInward")
  private String typeInward;
  @XmlAttribute(name = "typeOutward")
  private String typeOutward;
  @XmlAttribute(name = "typeName")
  private String typeName;
  @XmlAttribute(name = "target")
  private String target;
  @XmlAttribute(name = "source")
  private String source;

  /**
   * Leaves every attribute null, for JAXB unmarshalling.
   */
  public IssueLink() {
  }

  public IssueLink(final Link link) {
    this.typeInward = evalTypeInward(link);
    this.typeOutward = evalTypeOutward(link);
    this.typeName = evalTypeName(link);
    this.target = evalTarget(link);
    this.source = evalSource(link);
  }

  public String getTypeInward() {
    return typeInward;
  }

  public String getTypeOutward() {
    return typeOutward;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getTarget() {
    return target;
  }

  public String getSource() {
    return source;
  }

  private String evalTypeInward(Link link) {
    return link.getLinkInwardRole();
  }

  private String evalTypeOutward(Link link) {
    return link.getLinkOutwardRole();
  }

  private String evalTypeName(Link link) {
    return link.getLinkTypeName();
  }

  private String evalTarget(Link link) {
    // Target and source are resolved the same way: take the issue's persistent class instance,
    // then call getId on that entity.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getLinkTarget(), "Issue")).getId(link.getLinkTarget());
  }

  private String evalSource(Link link) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getLinkSource(), "Issue")).getId(link.getLinkSource());
  }
}
