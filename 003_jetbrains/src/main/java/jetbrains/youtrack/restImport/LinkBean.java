/*
 * Holds one issue link read from XML as a type name plus source and target issue ids, and resolves
 * them to entities while recording problems in its own ItemReport. It is built empty for XML
 * binding or copied from a Link or LinkOld. parse with a set resolves the type as a link prototype
 * and detects repeats within the request. parse without arguments resolves it as a link type
 * instead. equals and hashCode compare only the three strings, which is what lets the duplicate
 * set work.
 */
package jetbrains.youtrack.restImport;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.admin.IssueLinkStub;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "link")
public class LinkBean implements IssueLinkStub {

  @XmlAttribute
  private String typeName;
  private Entity type;

  @XmlAttribute(name = "source")
  private String sourceIssueId;
  private Entity source;

  @XmlAttribute(name = "target")
  private String targetIssueId;
  private Entity target;

  /**
   * Each link gets its own report, created eagerly, unlike IssueBean's lazy one.
   */
  private ItemReport itemReport = new ItemReport();

  public LinkBean() {
  }

  public LinkBean(Link link) {
    this.typeName = link.getTypeName();
    this.sourceIssueId = link.getSource();
    this.targetIssueId = link.getTarget();
  }

  public LinkBean(LinkOld link) {
    this.typeName = link.getTypeName();
    this.sourceIssueId = link.getSource();
    this.targetIssueId = link.getTarget();
  }

  /**
   * Resolves the link prototype by name and both issues, and reports a link already given in
   * the same request (alreadyProcessed, which this one joins).
   */
  public void parse(Set<LinkBean> alreadyProcessed) {
    if (StringUtils.isEmpty(typeName)) {
      itemReport.requireField("typeName");
    } else {
      type = IssueLinkPrototypeImpl.find(typeName);
      if (EntityOperations.equals(type, null)) {
        itemReport.unknownValue("typeName", typeName);
      }
    }
    // Both issues are resolved even if the type failed, so all problems of one link are reported
    // together.
    source = getIssue("source", sourceIssueId);
    target = getIssue("target", targetIssueId);
    // Set.add returns false when a link with the same three strings is already present; the first
    // occurrence stays in the set and this one is reported.
    if (!(alreadyProcessed.add(this))) {
      itemReport.notUnique("link", typeName + " " + sourceIssueId + " " + targetIssueId);
    }
  }

  public Entity getLinkPrototype() {
    return type;
  }

  public boolean equals(Object o) {
    if (!(o instanceof LinkBean)) {
      return false;
    }
    LinkBean that = (LinkBean) o;
    return StringUtils.equals(typeName, that.typeName) && StringUtils.equals(sourceIssueId, that.sourceIssueId) && StringUtils.equals(targetIssueId, that.targetIssueId);
  }

  public int hashCode() {
    // Consistent with equals: equal strings give equal text, and null parts become "null",
    // matching StringUtils.equals treating two nulls as equal.
    return (typeName + "\n" + sourceIssueId + "\n" + targetIssueId).hashCode();
  }

  public void parse() {
    type = getType("typeName", typeName);
    source = getIssue("source", sourceIssueId);
    target = getIssue("target", targetIssueId);
  }

  private Entity getType(String fieldName, String typeName) {
    Entity type = null;
    if (StringUtils.isEmpty(typeName)) {
      itemReport.requireField(fieldName);
    } else {
      // Looks up a link type rather than a link prototype, unlike the set-taking parse.
      type = IssueLinkTypeImpl.getLinkType(typeName);
      if (EntityOperations.equals(type, null)) {
        itemReport.unknownValue("typeName", typeName);
      }
    }
    return type;
  }

  private Entity getIssue(String fieldName, String issueId) {
    Entity result = null;
    if (StringUtils.isEmpty(issueId)) {
      itemReport.requireField(fieldName);
    } else {
      // A null result from fromId means the id matched no issue and is reported as an unknown
      // value.
      result = IssueImpl.fromId(issueId);
      if (EntityOperations.equals(result, null)) {
        itemReport.unknownValue(fieldName, issueId);
      }
    }
    return result;
  }

  public Entity getType() {
    return type;
  }

  public Entity getSource() {
    return source;
  }

  public Entity getTarget() {
    return target;
  }

  public ItemReport getItemReport() {
    return itemReport;
  }

}
