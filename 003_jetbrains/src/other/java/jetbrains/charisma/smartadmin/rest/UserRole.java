/*
 * Describes a role assignment as a userRole element: the name of the linked role, plus a projects
 * wrapper listing a projectRef for each project the assignment covers. The constructor reads both
 * inside a transient session, which it commits or aborts only when it opened it. Projects are
 * sorted by name and turned into ProjectRef objects while that same session is current.
 */
package jetbrains.charisma.smartadmin.rest;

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

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "userRole")
@XmlType(name = "userRole", propOrder = {
  "name",
  "projects"
})
@XmlSeeAlso({

})
public class UserRole {
  @XmlAttribute()
  private String name;

  // Unlike the attribute-only fields, this list is written as child elements inside a projects
  // wrapper, one projectRef per entry.
  @XmlElementWrapper(name = "projects")
  @XmlElements({
    @XmlElement(name = "projectRef")
  })
  private List<ProjectRef> projects;

  public UserRole() {
  }

  public UserRole(Entity ur) {
    final boolean ownSession = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession session = DnqUtils.beginTransientSession("UserRole_0");

    try {
      this.name = UserRole.evalName(ur);
      this.projects = UserRole.evalProjects(ur);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  private static String evalName(Entity ur) {
    // The name comes from the entity reached through the to-one role link, not from the assignment
    // entity itself.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>");
  }

  private static List<ProjectRef> evalProjects(Entity ur) {
    // Wraps the to-many projects link as a typed Project iterable and sorts it by name. It then
    // maps each project to a ProjectRef and copies the results into a new ArrayList.
    return ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), Sequence.fromIterable(SortOperations.sort("Project", "name", new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(ur, "projects")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity e) {
        // Sort key; '<undefined>' is passed as the default for a project's name.
        return (String) PrimitiveAssociationSemantics.get(e, "name", String.class, "<undefined>");
      }
    }), true)).select(new ISelector<Entity, ProjectRef>() {
      public ProjectRef select(Entity pr) {
        return new ProjectRef(pr);
      }
    }));
  }
}
