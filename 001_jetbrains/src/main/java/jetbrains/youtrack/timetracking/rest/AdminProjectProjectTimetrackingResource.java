/*
 * REST endpoints that read and change one project's time-tracking settings and the set of work
 * item types the project allows. Each method first checks a permission on the project resolved
 * from the path, then reads the project's timeTrackingSettings link. The work-type methods also
 * require time tracking to be enabled for the project. The settings PUT creates the settings
 * entity when the project has none, applies only the fields present in the request, and resolves
 * the estimate and spent-time fields through getPeriodField.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;

@Path("/admin/project/{project}/timetracking")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class AdminProjectProjectTimetrackingResource implements Resource {
  public AdminProjectProjectTimetrackingResource() {
  }

  @GET
  public TimeTrackingSettings get(@Transformer(value = "projectById") @PathParam(value = "project") Entity project) {
    HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, project);
    // Reading needs only READ_WORK_ITEM, while every change in this class needs UPDATE_PROJECT.
    // The linked settings entity is wrapped as it is, with no creation step here.
    return new TimeTrackingSettings(AssociationSemantics.getToOne(project, "timeTrackingSettings"));
  }

  @PUT
  public Response put(@Transformer(value = "projectById") @PathParam(value = "project") Entity project, TimeTrackingSettings settings) {
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    Entity tts = AssociationSemantics.getToOne(project, "timeTrackingSettings");
    // Settings are created on the first PUT, so a project without them can still be configured
    // through this call.
    if (EntityOperations.equals(tts, null)) {
      tts = TimeTrackingSettingsImpl.constructor(project);
    }
    // This is a partial update: a null field leaves the stored value unchanged. For example, a
    // body with only enabled=true keeps the current estimate and timeSpent links.
    if (settings.getEnabled() != null) {
      PrimitiveAssociationSemantics.set(tts, "enabled", settings.getEnabled(), Boolean.class);
    }
    if (settings.getEstimation() != null) {
      String name = settings.getEstimation().getName();
      // getPeriodField throws when the name is unknown or the field is not of period type, so the
      // request fails before the flush below.
      DirectedAssociationSemantics.setToOne(tts, "estimate", getPeriodField(project, name));
    }
    if (settings.getSpentTime() != null) {
      DirectedAssociationSemantics.setToOne(tts, "timeSpent", getPeriodField(project, settings.getSpentTime().getName()));
    }
    // Writes the changes of the current transient session before the 200 response is built.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  @GET
  @Path(value = "/worktype")
  public List<WorkItemType> get_Worktype(@Transformer(value = "projectById") @PathParam(value = "project") Entity project) {
    HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, project);
    // Applies to all three work-type endpoints: they are refused unless time tracking is enabled
    // for the project.
    TimeTrackingEnabledSecurityConstraint.check(project);
    Entity settings = AssociationSemantics.getToOne(project, "timeTrackingSettings");
    // Each type linked to the project's settings becomes one WorkItemType, in the order the
    // association yields them.
    return Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(settings, "workItemTypes")).<WorkItemType>select(new ISelector<Entity, WorkItemType>() {
      public WorkItemType select(Entity it) {
        return new WorkItemType(it);
      }
    }).toListSequence();
  }

  @PUT
  @Path(value = "/worktype/{type}")
  public Response put_WorktypeType(@Transformer(value = "projectById") @PathParam(value = "project") Entity project, @Transformer(value = "workTypeById") @PathParam(value = "type") Entity type) {
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    TimeTrackingEnabledSecurityConstraint.check(project);
    Entity settings = AssociationSemantics.getToOne(project, "timeTrackingSettings");
    // Adding a type that is already linked does nothing and still answers 200. createManyToMany
    // links both sides: workItemTypes on the settings and usages on the type.
    if (!(QueryOperations.contains(AssociationSemantics.<Entity>getToMany(settings, "workItemTypes"), type))) {
      UndirectedAssociationSemantics.createManyToMany(settings, "workItemTypes", "usages", type);
    }
    return Response.ok().build();
  }

  @DELETE
  @Path(value = "/worktype/{type}")
  public Response delete_WorktypeType(@Transformer(value = "projectById") @PathParam(value = "project") Entity project, @Transformer(value = "workTypeById") @PathParam(value = "type") Entity type) {
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, project);
    TimeTrackingEnabledSecurityConstraint.check(project);
    Entity settings = AssociationSemantics.getToOne(project, "timeTrackingSettings");
    // Removing a type that is not linked does nothing and still answers 200. Only the link is
    // removed; the global type entity stays.
    if (QueryOperations.contains(AssociationSemantics.<Entity>getToMany(settings, "workItemTypes"), type)) {
      UndirectedAssociationSemantics.removeManyToMany(settings, "workItemTypes", "usages", type);
    }
    return Response.ok().build();
  }

  // Looks up the project custom field by name and requires it to be of period type.
  public Entity getPeriodField(Entity project, String name) {
    Entity spentTime = ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getProjectCustomField(name, project);
    // Fails the request when no project field has this name.
    ResponseUtil.<Entity>assertExist("Project custom field", spentTime, name, true);
    // The prototype's type is compared by reference with the periodFieldType bean, so it must be
    // that same instance.
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(spentTime, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(spentTime, "prototype")) != ((PeriodFieldType) ServiceLocator.getBean("periodFieldType"))) {
      // Both branches throw the same message; the field entity is attached to the error only when
      // it has not been removed.
      throw EntityOperations.isRemoved(spentTime) ? new ConstraintsValidationException(new UserConstraintValidationException(name + " field should have period type.")) : new ConstraintsValidationException(new UserConstraintValidationException(name + " field should have period type.", (TransientEntity) spentTime));
    }
    // The result is cast to PeriodProjectCustomField so it can be stored in the estimate or
    // timeSpent link.
    return DnqUtils.cast(spentTime, "PeriodProjectCustomField");
  }
}
