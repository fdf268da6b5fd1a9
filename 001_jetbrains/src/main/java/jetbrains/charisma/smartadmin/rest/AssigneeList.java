/*
 * Lists every assignee of a project for XML/JSON output, together with two REST URLs for the
 * project's assignee groups and individual assignees. The constructor turns each entity returned
 * by IssueAssigneeService.getAssignees into an Assignee bean. It passes the same project to each
 * bean so that group and individual membership are tested against it.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "assigneeList")
@XmlType(name = "AssigneeList")
public class AssigneeList {
  @XmlAttribute(name = "groupsUrl")
  private String groupsUrl;
  @XmlAttribute(name = "individualsUrl")
  private String individualsUrl;
  @XmlElementWrapper(name = "assignees")
  @XmlElement(name = "assignee")
  private List<Assignee> assignee;

  public AssigneeList() {
  }

  public AssigneeList(Entity project) {
    this.groupsUrl = evalGroupsUrl(project);
    this.individualsUrl = evalIndividualsUrl(project);
    this.assignee = ListSequence.fromListWithValues(new ArrayList<Assignee>(), evalAssignee(project));
  }

  public String getGroupsUrl() {
    return this.groupsUrl;
  }

  public String getIndividualsUrl() {
    return this.individualsUrl;
  }

  public List<Assignee> getAssignee() {
    return this.assignee;
  }

  /**
   * Builds the admin project path from the project's shortName followed by assignee and group,
   * with no query parameters added. For example, short name DEMO gives the path elements admin,
   * project, DEMO, assignee, group.
   */
  private String evalGroupsUrl(Entity project) {
    return UrlUtil.getRestPathUri("admin", "project", PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, null), "assignee").addPathElements("group").addQueryParameters().toString();
  }

  /**
   * Builds the same path as groupsUrl, but it ends in individual instead of group.
   */
  private String evalIndividualsUrl(Entity project) {
    return UrlUtil.getRestPathUri("admin", "project", PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, null), "assignee").addPathElements("individual").addQueryParameters().toString();
  }

  /**
   * Builds one Assignee per entity, in the order getAssignees returns them.
   */
  private List<Assignee> evalAssignee(final Entity project) {
    return ListSequence.fromListWithValues(new ArrayList<Assignee>(), Sequence.fromIterable(IssueAssigneeService.getAssignees(project)).select(new ISelector<Entity, Assignee>() {
      public Assignee select(Entity it) {
        return new Assignee(it, project);
      }
    }));
  }
}
