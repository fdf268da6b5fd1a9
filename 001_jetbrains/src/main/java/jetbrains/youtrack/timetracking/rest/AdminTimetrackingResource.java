/*
 * Root-only REST endpoints manage global work time settings, the hours per day and the working
 * weekdays held in the workTimeSettings bean entity. They also create, read, rename and delete the
 * global WorkItemType entities. Every method calls IsRootSecurityConstraint.check first, and each
 * mutating method flushes the transient session before responding.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.Int;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;
import jetbrains.youtrack.timetracking.plugin.WeekDays;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import webr.framework.url.UrlUtil;

@Path("/admin/timetracking")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class AdminTimetrackingResource implements Resource {
  public AdminTimetrackingResource() {
  }

  @GET
  public WorkTimeSettings get() {
    IsRootSecurityConstraint.check();
    // There is one global settings entity, taken from the Spring bean workTimeSettings rather than
    // from any project.
    return new WorkTimeSettings((Entity) ServiceLocator.getBean("workTimeSettings"));
  }

  @PUT
  public Response put(WorkTimeSettings settings) {
    IsRootSecurityConstraint.check();
    // A null field in the request leaves the stored value unchanged.
    if (settings.getHoursADay() != null) {
      PrimitiveAssociationSemantics.set(((Entity) ServiceLocator.getBean("workTimeSettings")), "hoursADay", settings.getHoursADay(), Integer.class);
    }
    if (settings.getWorkDay() != null) {
      final List<WeekDays> workWeekDays = ListSequence.<WeekDays>fromList(new ArrayList<WeekDays>());
      ListSequence.<Int>fromList(settings.getWorkDay()).visitAll(new IVisitor<Int>() {
        public void visit(Int it) {
          // Each Int is used as an index into WeekDays.values(), so 0 maps to the first declared
          // constant. A value outside 0 to values().length-1 throws
          // ArrayIndexOutOfBoundsException.
          WeekDays day = WeekDays.values()[it.getValue()];
          // Duplicates are dropped and first-seen order is kept, so [1,3,1] gives two days in the
          // order 1, 3.
          if (ListSequence.<WeekDays>fromList(workWeekDays).indexOf(day) == -1) {
            ListSequence.<WeekDays>fromList(workWeekDays).addElement(day);
          }
        }
      });
      ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).setWorkWeekDays(workWeekDays, ((Entity) ServiceLocator.getBean("workTimeSettings")));
    }
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  @GET
  @Path(value = "/worktype")
  public List<WorkItemType> get_Worktype() {
    IsRootSecurityConstraint.check();
    // Lists every WorkItemType in the store, whether or not any project uses it.
    return Sequence.<Entity>fromIterable(QueryOperations.<Entity>queryGetAll("WorkItemType")).<WorkItemType>select(new ISelector<Entity, WorkItemType>() {
      public WorkItemType select(Entity it) {
        return new WorkItemType(it);
      }
    }).toListSequence();
  }

  @GET
  @Path(value = "/worktype/{type}")
  public WorkItemType get_WorktypeType(@Transformer(value = "workTypeById") @PathParam(value = "type") Entity type) {
    IsRootSecurityConstraint.check();
    return new WorkItemType(type);
  }

  @PUT
  @Path(value = "/worktype/{type}")
  public Response put_WorktypeType(@Transformer(value = "workTypeById") @PathParam(value = "type") Entity type, WorkItemType newType) {
    IsRootSecurityConstraint.check();
    String newName = newType.getName();
    // Only the name can change, and a null name leaves it as it is.
    if (newName != null) {
      PrimitiveAssociationSemantics.set(type, "name", newName, String.class);
    }
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  @POST
  @Path(value = "/worktype")
  public Response post_Worktype(WorkItemType type) {
    IsRootSecurityConstraint.check();
    Entity result = WorkItemTypeImpl.constructor(type.getName());
    DnqUtils.getCurrentTransientSession().flush();
    // Answers 201 Created with a Location of /admin/timetracking/worktype/{id}. The id comes from
    // RestUtil.getWorkTypeId on the new entity, after the flush.
    return Response.created(UrlUtil.getRestPathUri(new String[]{"admin", "timetracking"}).addPathElements(new String[]{"worktype", RestUtil.getWorkTypeId(result)}).addQueryParameters(new QueryParameter[0]).toURI()).build();
  }

  @DELETE
  @Path(value = "/worktype/{type}")
  public Response delete_WorktypeType(@Transformer(value = "workTypeById") @PathParam(value = "type") Entity type) {
    IsRootSecurityConstraint.check();
    // Deletes the type entity itself, unlike the per-project DELETE, which only unlinks it from
    // one project's settings.
    EntityOperations.remove(type);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }
}
