/*
 * Describes where an issue sits on a sprint board as a JAXB "issueSprintPosition" element: whether
 * it came from the backlog, the swimlane's entity id, the column name and the id of the preceding
 * issue. The constructor fills each field through one eval method, and each eval method gets all
 * four arguments but reads only its own.
 */
package jetbrains.youtrack.agile.sprint.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneRow;

@XmlRootElement(name = "issueSprintPosition")
@XmlType(name = "IssueSprintPosition")
public class IssueSprintPosition {

  @XmlElement(name = "fromBacklog")
  private Boolean fromBacklog;

  @XmlElement(name = "feature")
  private String feature;

  @XmlElement(name = "state")
  private String state;

  /**
   * Identifier of the issue placed before this one, as the Issue persistent class reports it.
   */
  @XmlElement(name = "prev")
  private String prev;

  public IssueSprintPosition() {
    // reflection
  }

  /**
   * Takes already-resolved board objects rather than a single entity; feature, column and prev are
   * each dereferenced by their eval methods.
   */
  public IssueSprintPosition(Boolean fromBacklog, SwimlaneRow feature, Entity column, Entity prev) {
    this.fromBacklog = evalFromBacklog(fromBacklog, feature, column, prev);
    this.feature = evalFeature(fromBacklog, feature, column, prev);
    this.state = evalState(fromBacklog, feature, column, prev);
    this.prev = evalPrev(fromBacklog, feature, column, prev);
  }

  public Boolean getFromBacklog() {
    return this.fromBacklog;
  }

  public String getFeature() {
    return this.feature;
  }

  public String getState() {
    return this.state;
  }

  public String getPrev() {
    return this.prev;
  }

  private Boolean evalFromBacklog(Boolean fromBacklog, SwimlaneRow feature, Entity column, Entity prev) {
    return fromBacklog;
  }

  /**
   * Uses the store id of the swimlane's underlying entity, via toString, rather than an
   * issue-style id.
   */
  private String evalFeature(Boolean fromBacklog, SwimlaneRow feature, Entity column, Entity prev) {
    return feature.getEntity().getId().toString();
  }

  /**
   * Reads the column's "name" property, so this holds the plain name, not the presentation
   * AgileColumnBean uses.
   */
  private String evalState(Boolean fromBacklog, SwimlaneRow feature, Entity column, Entity prev) {
    return (String) PrimitiveAssociationSemantics.get(column, "name", String.class, null);
  }

  private String evalPrev(Boolean fromBacklog, SwimlaneRow feature, Entity column, Entity prev) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(prev, "Issue")).getId(prev);
  }
}
