/*
 * Builds the XML/JSON view of one project entity: its name, short name, description, import flag,
 * versions as one string, and lists of subsystems and assignees. A private eval method computes
 * each value once in the entity constructor and stores it, so the getters return snapshots. The
 * three list fields depend on the current user's permissions, read through CurrentUserResidence.
 * They stay null when the permission is missing, and JAXB then leaves out the wrapper element
 * instead of writing an empty one.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "project"
)
@XmlType(
  name = "Project"
)
public class Project {
  /**
   * The string form of the sequence of version names, or null when the project has no versions.
   */
  @XmlAttribute(
    name = "versions"
  )
  private String versions;
  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "shortName"
  )
  private String shortName;
  @XmlAttribute(
    name = "description"
  )
  private String description;
  @XmlAttribute(
    name = "isImporting"
  )
  private boolean isImporting;
  @XmlElementWrapper(
    name = "subsystems"
  )
  @XmlElement(
    name = "sub"
  )
  private List<Sub> subsystems;
  /**
   * Filled only when the user holds PRIVATE_UPDATE_ISSUE. It is built from its own call to
   * IssueAssigneeService.getAssignees, separate from the call that fills assigneesFullName.
   */
  @XmlElementWrapper(
    name = "assigneesLogin"
  )
  @XmlElement(
    name = "sub"
  )
  private List<Sub> assigneesLogin;
  @XmlElementWrapper(
    name = "assigneesFullName"
  )
  @XmlElement(
    name = "sub"
  )
  private List<Sub> assigneesFullName;

  /**
   * Used by the XML binding. Every field keeps its default, so the lists are null and isImporting
   * is false.
   */
  public Project() {
  }

  public Project(Entity project) {
    this.versions = evalVersions(project);
    this.name = evalName(project);
    this.shortName = evalShortName(project);
    this.description = evalDescription(project);
    this.isImporting = evalIsImporting(project);
    this.subsystems = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalSub(project));
    this.assigneesLogin = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalSub1(project));
    this.assigneesFullName = ListSequence.fromListWithValues(new ArrayList<Sub>(), evalSub2(project));
  }

  public String getVersions() {
    return versions;
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  public String getDescription() {
    return description;
  }

  public boolean getIsImporting() {
    return isImporting;
  }

  /**
   * Returns the subsystems list, which is null when the user lacks READ_ISSUE.
   */
  public List<Sub> getSub() {
    return subsystems;
  }

  public List<Sub> getSub1() {
    return assigneesLogin;
  }

  public List<Sub> getSub2() {
    return assigneesFullName;
  }

  /**
   * Returns null for a project with no versions, so the versions attribute is left out. Otherwise
   * getProjectVersions is called a second time, and the lazy sequence of names is turned into one
   * string with toString.
   */
  private String evalVersions(Entity project) {
    String versions_tmp = null;
    if (!(QueryOperations.isEmpty(IssueVersionsService.getProjectVersions(project)))) {
      versions_tmp = Sequence.<Entity>fromIterable(((Iterable<Entity>) IssueVersionsService.getProjectVersions(project))).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          // A version with no name adds null to the sequence.
          return PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      }).toString();
    }
    return versions_tmp;
  }

  private String evalName(Entity project) {
    // Falls back to "<noname>", so the name attribute is never null.
    return PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>");
  }

  private String evalShortName(Entity project) {
    return PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }

  private String evalDescription(Entity project) {
    return PrimitiveAssociationSemantics.get(project, "description", String.class, null);
  }

  private boolean evalIsImporting(Entity project) {
    // Unboxes the stored flag. With a null default, needsToContinueImport must be present on the
    // entity for this to return a value.
    return PrimitiveAssociationSemantics.get(project, "needsToContinueImport", Boolean.class, null).booleanValue();
  }

  private List<Sub> evalSub(Entity project) {
    List<Sub> subsystems_tmp = null;
    // The current user is passed as the second argument to hasPermission, not the project. The
    // result is therefore the same for every project in a listing.
    boolean hasPermission = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident());
    if (hasPermission) {
      subsystems_tmp = ListSequence.fromListWithValues(new ArrayList<Sub>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) IssueSubsystemService.getProjectSubsystems(project))).select(new ISelector<Entity, Sub>() {
        public Sub select(Entity it) {
          // Each subsystem adds its name, which may be null.
          return new Sub(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }));
    }
    return subsystems_tmp;
  }

  private List<Sub> evalSub1(Entity project) {
    List<Sub> assigneesLogin_tmp = null;
    // Assignee logins are filled only when the user holds PRIVATE_UPDATE_ISSUE. Without it the
    // list stays null.
    boolean hasAddPermission = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident());
    if (hasAddPermission) {
      assigneesLogin_tmp = ListSequence.fromListWithValues(new ArrayList<Sub>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) IssueAssigneeService.getAssignees(project))).select(new ISelector<Entity, Sub>() {
        public Sub select(Entity it) {
          // Falls back to "<no user>" for an assignee that has no login.
          return new Sub(PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
        }
      }));
    }
    return assigneesLogin_tmp;
  }

  private List<Sub> evalSub2(Entity project) {
    List<Sub> assigneesFullName_tmp = null;
    // Makes the same permission check as evalSub1, so the two assignee lists are present or absent
    // together.
    boolean hasAddPermission = ((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident());
    if (hasAddPermission) {
      assigneesFullName_tmp = ListSequence.fromListWithValues(new ArrayList<Sub>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) IssueAssigneeService.getAssignees(project))).select(new ISelector<Entity, Sub>() {
        public Sub select(Entity it) {
          return new Sub(PrimitiveAssociationSemantics.get(it, "fullName", String.class, null));
        }
      }));
    }
    return assigneesFullName_tmp;
  }
}
