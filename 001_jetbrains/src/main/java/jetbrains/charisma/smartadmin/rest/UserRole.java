/*
 * Serializes a role as a JAXB userRole element that holds the role's name and a wrapped "projects"
 * list of ProjectRef entries. It can be built from a name and a map of projects, or from an entity
 * whose linked role and projects are read through the DNQ association helpers. The no-arg
 * constructor serves JAXB unmarshalling.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.Map;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;

@XmlRootElement(name = "userRole")
@XmlType(name = "UserRole")
public class UserRole {

  @XmlAttribute(name = "name")
  private String name;

  @XmlElementWrapper(name = "projects")
  @XmlElement(name = "projectRef")
  private List<ProjectRef> projectRef;


  public UserRole() {
  }


  /**
   * The role's name and its projects, given as short name to name.
   */
  public UserRole(String name, Map<String, String> projects) {
    this.name = name;
    this.projectRef = new ArrayList<ProjectRef>();
    // Only the map keys (short names) are used, and the map's iteration order sets the list order;
    // an empty map gives an empty projects list.
    for (String shortName : projects.keySet()) {
      this.projectRef.add(new ProjectRef(shortName));
    }
  }


  public UserRole(Entity ur) {
    this.name = evalName(ur);
    this.projectRef = ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), evalProjectRef(ur));
  }


  public String getName() {
    return name;
  }


  public List<ProjectRef> getProjectRef() {
    return projectRef;
  }


  private String evalName(Entity ur) {
    // Follows the to-one "role" link and reads that entity's name, falling back to "<no role>".
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>");
  }


  private List<ProjectRef> evalProjectRef(Entity ur) {
    // Queries the "projects" link as Project entities sorted ascending by name and wraps each one
    // in a ProjectRef, so the list comes out ordered by project name.
    return ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(AssociationSemantics.getToMany(ur, "projects"), "Project", new SortByProperty(null, "name", true)))).select(new ISelector<Entity, ProjectRef>() {
      public ProjectRef select(Entity pr) {
        return new ProjectRef(pr);
      }
    }));
  }
}
