/*
 * Describes one assignee of a project for XML/JSON output. It holds the user's login, whether the
 * user is an individual assignee of the project, and which of the project's assignee groups
 * include the user. Each value is computed once in the two-argument constructor from the user and
 * project entities through IssueAssigneeService. The no-argument constructor leaves all fields
 * unset.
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

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "assignee")
@XmlType(name = "Assignee")
public class Assignee {
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "isIndividualAssignee")
  private boolean isIndividualAssignee;
  /**
   * Serialized as an assignedBy element that wraps one userGroupRef per group.
   */
  @XmlElementWrapper(name = "assignedBy")
  @XmlElement(name = "userGroupRef")
  private List<UserGroupRef> userGroupRef;

  public Assignee() {
  }

  public Assignee(Entity assignee, Entity project) {
    this.login = evalLogin(assignee, project);
    this.isIndividualAssignee = evalIsIndividualAssignee(assignee, project);
    this.userGroupRef = ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), evalUserGroupRef(assignee, project));
  }

  public String getLogin() {
    return this.login;
  }

  public boolean getIsIndividualAssignee() {
    return this.isIndividualAssignee;
  }

  public List<UserGroupRef> getUserGroupRef() {
    return this.userGroupRef;
  }

  /**
   * Falls back to the text <no user> when the entity has no login value.
   */
  private String evalLogin(Entity assignee, Entity project) {
    return PrimitiveAssociationSemantics.get(assignee, "login", String.class, "<no user>");
  }

  /**
   * True only when the user appears in the project's individual assignee list; membership in an
   * assignee group alone does not count.
   */
  private boolean evalIsIndividualAssignee(Entity assignee, Entity project) {
    return QueryOperations.contains(IssueAssigneeService.getIndividualAssignees(project), assignee);
  }

  /**
   * Keeps the project's assignee groups whose user set contains this user, in the order
   * getAssigneeGroups yields them. The list is empty when no assignee group includes the user.
   */
  private List<UserGroupRef> evalUserGroupRef(final Entity assignee, Entity project) {
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable(IssueAssigneeService.getAssigneeGroups(project)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsers(it), assignee);
      }
    }).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }
}
