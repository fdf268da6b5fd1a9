/*
 * Builds a JAXB bean from a LinkSourceTarget by reading the link prototype's name and the ids of
 * both issues; the empty constructor lets JAXB create it.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.LinkSourceTarget;

/**
 * An issue link in the export/import format: the link type name and the ids of the source and
 * target issues.
 */
@XmlRootElement(name = "issueLink")
public class Link {
  @XmlAttribute(name = "typeName")
  private String typeName;
  @XmlAttribute(name = "source")
  private String source;
  @XmlAttribute(name = "target")
  private String target;

  public Link() {
  }

  public Link(LinkSourceTarget link) {
    // The type name is the prototype's name, so all links of one type carry the same string.
    this.typeName = PrimitiveAssociationSemantics.get(link.getLinkPrototype(), "name", String.class, null);
    // Source and target use IssueImpl.getId, the same ids IssuesList writes, so a link can be
    // matched to exported issues.
    this.source = ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getSource(), "Issue")).getId(link.getSource());
    this.target = ((IssueImpl) DnqUtils.getPersistentClassInstance(link.getTarget(), "Issue")).getId(link.getTarget());
  }

  public String getTypeName() {
    return typeName;
  }

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }
}
