/*
 * Builds a read-only snapshot of a project entity for XML or JSON output, copying its name, short
 * name, description and import flag, and turning its assignees, subsystems and versions into plain
 * values. All reads happen in the constructor, inside a transient session that it opens only when
 * the calling thread has none. The assignee lists depend on the current user holding
 * PRIVATE_UPDATE_ISSUE, and the subsystem list on READ_ISSUE. Versions have no permission check
 * and are joined into one attribute string. The no-argument constructor leaves every field unset.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "project")
@XmlType(name = "project", propOrder = {"isImporting", "description", "shortName", "name", "versions", "assigneesFullName", "assigneesLogin", "subsystems"})
@XmlSeeAlso({})
public class Project {
  // Set to "<undefined>" when the entity has no name, so this attribute is never null for a loaded
  // project.
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String shortName;
  @XmlAttribute
  private String description;
  // Stays false both when the entity stores false and when it stores nothing.
  @XmlAttribute
  private boolean isImporting;
  // Holds null, not an empty list, when the current user lacks PRIVATE_UPDATE_ISSUE, so such users
  // see no assignee entries.
  @XmlElementWrapper(name = "assigneesFullName")
  @XmlElements(@XmlElement(name = "sub"))
  private List<SubBean> assigneesFullName;
  @XmlElementWrapper(name = "assigneesLogin")
  @XmlElements(@XmlElement(name = "sub"))
  private List<SubBean> assigneesLogin;
  @XmlElementWrapper(name = "subsystems")
  @XmlElements(@XmlElement(name = "sub"))
  private List<SubBean> subsystems;
  // Holds the sorted version names turned into one string by RestUtil.toString rather than a list
  // of elements.
  @XmlAttribute
  private String versions;

  public Project() {
  }

  public Project(final Entity project) {
    // True only when this constructor must own the session; under a caller's session, such as
    // get_All's, all reads join it and it is neither committed nor aborted here.
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("Project_0");
    try {
      final Entity e = project;
      this.name = (String) PrimitiveAssociationSemantics.get(e, "name", String.class, "<undefined>");
      this.shortName = (String) PrimitiveAssociationSemantics.get(e, "shortName", String.class, null);
      this.description = (String) PrimitiveAssociationSemantics.get(e, "description", String.class, null);
      // Boolean.TRUE.equals turns a missing (null) value into false instead of failing on
      // unboxing.
      this.isImporting = Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(e, "isImporting", Boolean.class, null));
      this.assigneesFullName = evalAssigneesFullName(project);
      this.assigneesLogin = evalAssigneesLogin(project);
      this.subsystems = evalSubsystems(project);
      this.versions = jetbrains.mps.webr.rpc.rest.runtime.RestUtil.toString(evalVersions(project));
    } catch (Throwable t) {
      // Only a session opened here is aborted, so a failure inside a caller's session is left for
      // the caller to handle.
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      // Runtime exceptions pass through unchanged; checked throwables are wrapped so the
      // constructor needs no throws clause.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  private static List<SubBean> evalAssigneesFullName(final Entity project) {
    // The same permission check gates evalAssigneesLogin, so the two lists are either both present
    // or both null; each entry is an assignee's full name, which may be null.
    return (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident()) ? ListSequence.fromListWithValues(new ArrayList<SubBean>(), Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(project, "assignees"))).select(new ISelector<Entity, SubBean>() {
      public SubBean select(Entity it) {
        return new SubBean((String) PrimitiveAssociationSemantics.get(it, "fullName", String.class, null));
      }
    })) : null);
  }

  private static List<SubBean> evalAssigneesLogin(final Entity project) {
    return (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident()) ? ListSequence.fromListWithValues(new ArrayList<SubBean>(), Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(project, "assignees"))).select(new ISelector<Entity, SubBean>() {
      public SubBean select(Entity it) {
        // Assignees with no login show up as "<no user>".
        return new SubBean((String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
      }
    })) : null);
  }

  private static List<SubBean> evalSubsystems(final Entity project) {
    // Subsystems are ordered by their stored integer key "_int_element_order_Project_subsystems",
    // so output follows the project's own order and not the store's iteration order.
    return (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE, CurrentUserResidence.getResident()) ? ListSequence.fromListWithValues(new ArrayList<SubBean>(), Sequence.fromIterable(SortOperations.sort("ProjectSubsystem", "_int_element_order_Project_subsystems", new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(project, "subsystems")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_subsystems", Integer.class, null);
      }
    }), true)).select(new ISelector<Entity, SubBean>() {
      public SubBean select(Entity it) {
        return new SubBean((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no subsystem>"));
      }
    })) : null);
  }

  private static Iterable<String> evalVersions(final Entity project) {
    // Sorted by "_int_element_order_Project_versions" the same way as subsystems; a version
    // without a name becomes "<no version>".
    return Sequence.fromIterable(SortOperations.sort("Version", "_int_element_order_Project_versions", new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(project, "versions")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_versions", Integer.class, null);
      }
    }), true)).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>");
      }
    });
  }
}
