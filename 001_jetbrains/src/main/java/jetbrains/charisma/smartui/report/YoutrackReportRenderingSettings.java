/*
 * Base for per-type report settings. Subclasses supply export, marshalling and creation from a
 * request bean, while this class fills a Report entity from a ReportBean on create and on update.
 * Both paths set the name, invalidation interval, visibility group and query, then bring the
 * project links in line with the bean; create also makes the current user the owner. The
 * visibility and interval checks can throw ForbiddenException partway through, after the earlier
 * fields are already set. A static initializer registers, once per class load, a listener that
 * calculates each newly added report.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.ProjectShort;
import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class YoutrackReportRenderingSettings {
  static {
    regListener();
  }

  private String type;
  private String typeDisplayNameLocalizationId;

  public YoutrackReportRenderingSettings(String type, String typeDisplayNameLocalizationId) {
    // The type is stored in its short form, so getType returns that form rather than the value
    // passed in.
    this.type = ReportImpl.toShortType(type);
    this.typeDisplayNameLocalizationId = typeDisplayNameLocalizationId;
  }

  public abstract void export(Entity report, PrintWriter writer) throws IOException;
  public abstract Class getMarshaller();
  public void doCreate(final Entity report, ReportBean jaxb) {
    UndirectedAssociationSemantics.setManyToOne(CurrentUserResidence.getResident(), "reports", "owner", report);
    PrimitiveAssociationSemantics.set(report, "name", jaxb.getName(), String.class);
    fillInvalidationInterval(jaxb, report);
    fillVisibilityGroup(jaxb, report);
    PrimitiveAssociationSemantics.set(report, "query", jaxb.getParameters().getQuery(), String.class);
    ListSequence.fromList(jaxb.getParameters().getProjects()).visitAll(new IVisitor<ProjectShort>() {
      public void visit(ProjectShort it) {
        // Looks up each project by short name and links it to the report in the order received.
        DirectedAssociationSemantics.createToMany(report, "projects", ProjectImpl.findProject(it.getShortName()));
      }
    });

  }
  public void doUpdate(final Entity report, ReportBean jaxb) {
    PrimitiveAssociationSemantics.set(report, "name", jaxb.getName(), String.class);
    fillInvalidationInterval(jaxb, report);
    PrimitiveAssociationSemantics.set(report, "query", jaxb.getParameters().getQuery(), String.class);
    final Iterable<Entity> projects = AssociationSemantics.getToMany(report, "projects");
    fillVisibilityGroup(jaxb, report);
    // Starts with all current projects. Each requested project is removed from this set and linked
    // if it is missing, and whatever remains is unlinked. Example: current {A, B} and requested
    // {B, C} give C linked and A unlinked.
    final Set<Entity> subtract = SetSequence.fromSetWithValues(new HashSet<Entity>(), projects);
    ListSequence.fromList(jaxb.getParameters().getProjects()).visitAll(new IVisitor<ProjectShort>() {
      public void visit(ProjectShort it) {
        Entity prj = ProjectImpl.findProject(it.getShortName());
        subtract.remove(prj);
        if (!(QueryOperations.contains(projects, prj))) {
          DirectedAssociationSemantics.createToMany(report, "projects", prj);
        }
      }
    });
    for (Entity prj : subtract) {
      DirectedAssociationSemantics.removeToMany(report, "projects", prj);
    }

  }
  private void fillVisibilityGroup(ReportBean jaxb, Entity report) throws ForbiddenException {
    UserGroupRef visibleTo = jaxb.getVisibleTo();
    // A missing group clears the link, leaving the report without a visibility group.
    if (visibleTo == null) {
      DirectedAssociationSemantics.setToOne(report, "visibleTo", null);
    } else {
      Entity ug = UserGroupImpl.findUserGroup(visibleTo.getName());
      // An unchanged group returns before the permission check, so keeping the existing group
      // needs no permission.
      if (EntityOperations.equals(AssociationSemantics.getToOne(report, "visibleTo"), ug)) {
        return;
      }
      // permission to set this value
      if (!(QueryOperations.contains(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getVisibleUserGroupsSorted(CurrentUserResidence.getResident()), ug))) {
        // The error message names the group, or uses the localized all-users group name when the
        // group has no name.
        throw new ForbiddenException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("YoutrackReportRenderingSettings.You_do_not_have_previleges_to_share_the_report_with_{0}_group", new Object[]{(PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))}));
      }
      DirectedAssociationSemantics.setToOne(report, "visibleTo", ug);
    }
  }
  private void fillInvalidationInterval(ReportBean jaxb, Entity report) throws ForbiddenException {
    // The value is stored before it is checked, so the entity already holds a rejected value when
    // the exception is thrown.
    PrimitiveAssociationSemantics.set(report, "invalidationInterval", Long.valueOf(jaxb.getInvalidationInterval()), Long.class);
    // 86400000 ms is one day
    if ((Long) PrimitiveAssociationSemantics.get(report, "invalidationInterval", Long.class, null) > 0L && (Long) PrimitiveAssociationSemantics.get(report, "invalidationInterval", Long.class, null) < 86400000L) {
      // Values strictly between zero and one day are rejected: 3600000 (one hour) fails, while 0,
      // negative values and 86400000 pass.
      throw new ForbiddenException("Invalid invalidation interval size: " + (Long) PrimitiveAssociationSemantics.get(report, "invalidationInterval", Long.class, null) + " ms. Interval can not be less than 1 day");
    }
  }
  public abstract Entity createFrom(Object jaxb);
  public abstract void updateFrom(Entity report, Object jaxb);

  public String getTypeDisplayName() {
    // The localized text is looked up on every call rather than cached.
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg(typeDisplayNameLocalizationId, new Object[0]);
  }

  public String getType() {
    return type;
  }

  /**
   * Reports are treated as slow by default; subclasses can override this for each report.
   */
  public boolean isSlow(Entity report) {
    return true;
  }

  private static void regListener() {
    EventsMultiplexer.getInstance().addListener("Report", new EntityAdapter<Entity>() {
      // Runs synchronously when a Report entity is added and starts that report's calculation.
      public void addedSync(Entity addedReport) {
        ((ReportImpl)DnqUtils.getPersistentClassInstance(addedReport, "Report")).calculate(addedReport);
      }
    });
  }
}
