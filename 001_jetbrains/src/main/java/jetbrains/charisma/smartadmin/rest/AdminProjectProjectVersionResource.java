/*
 * Exposes REST admin calls over the versions of one project: listing with an optional released
 * filter, and reading, creating, updating and deleting a version by name. Handlers check login,
 * then READ_PROJECT or UPDATE_PROJECT on the project, resolve the project and version through the
 * private lookups, and leave presence checks and replies to ResponseUtil. Creation goes through
 * IssueVersionsService.createFixedProjectVersion. Updates write properties on the entity directly,
 * and release-specific fields are touched only on ProjectVersion entities. Each call runs under
 * TransactionalResourceFilter.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/project/{project}/version")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminProjectProjectVersionResource implements Resource {
  @GET
  @Path("")
  public List<Version> get(@PathParam("project") final String project, @QueryParam("showReleased") final boolean showReleased) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, project);
    final Entity p = getProject(project);
    // With showReleased false, a version is dropped only if it is a ProjectVersion whose released
    // value is TRUE; released false or null, and entities of other types, stay in. With
    // showReleased true every version is kept, and the kept ones become Version beans in a new
    // ArrayList.
    return ListSequence.fromListWithValues(new ArrayList<Version>(), Sequence.fromIterable(IssueVersionsService.getProjectVersions(p)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return showReleased || !(DnqUtils._instanceOf(it, "ProjectVersion") && Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "ProjectVersion"), "released", Boolean.class, null)));
      }
    }).select(new ISelector<Entity, Version>() {
      public Version select(Entity it) {
        return new Version(it, p);
      }
    }));
  }

  @GET
  @Path("/{version}")
  public Version get_Version(@PathParam("project") final String project, @PathParam("version") final String version) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_PROJECT, project);
    final Entity p = getProject(project);
    return new Version(getVersion(p, version, true), p);
  }

  @PUT
  @Path("/{version}")
  public Response put_Version(@PathParam("project") final String project, @PathParam("version") final String version, @QueryParam("description") String description, @QueryParam("releaseDate") Long releaseDate, @QueryParam("isReleased") boolean isReleased, @QueryParam("isArchived") boolean isArchived) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_PROJECT, project);
    final Entity p = getProject(project);
    // This lookup passes shouldExist false and runs only for its assertExist check on the name
    // before creation; the entity it returns is unused.
    getVersion(p, version, false);
    IssueVersionsService.createFixedProjectVersion(p, version, description, releaseDate, isReleased, isArchived);
    return ResponseUtil.created(getUrl(project, version));
  }

  @POST
  @Path("/{version}")
  public Response post_Version(@PathParam("project") final String project, @PathParam("version") final String version, @QueryParam("newName") String newName, @QueryParam("description") String description, @QueryParam("releaseDate") Long releaseDate, @QueryParam("isReleased") Boolean isReleased, @QueryParam("isArchived") Boolean isArchived) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_PROJECT, project);
    final Entity p = getProject(project);
    final Entity field = getVersion(p, version, true);
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }
    // released, archived and releaseDate are touched only on a ProjectVersion; on other version
    // entities those parameters are ignored, while description and name still apply.
    if (DnqUtils._instanceOf(field, "ProjectVersion")) {
      Entity projectVersion = DnqUtils.cast(field, "ProjectVersion");
      if (isReleased != null) {
        PrimitiveAssociationSemantics.set(projectVersion, "released", isReleased, Boolean.class);
      }
      if (isArchived != null) {
        PrimitiveAssociationSemantics.set(projectVersion, "archived", isArchived, Boolean.class);
      }
      if (DateTimeOperations.isNotNull(releaseDate)) {
        PrimitiveAssociationSemantics.set(projectVersion, "releaseDate", releaseDate);
      }
    }
    final String oldName = PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // Only a null newName skips the rename. Any other value that differs from the stored name is
    // checked against the existing versions with shouldExist false and then stored. The reply URL
    // is built from the name read after this step.
    if (newName != null && isNotEqual(oldName, newName)) {
      getVersion(p, newName, false);
      PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
    }
    return ResponseUtil.updated(getUrl(project, PrimitiveAssociationSemantics.get(field, "name", String.class, null)), oldName, newName);
  }

  @DELETE
  @Path("/{version}")
  public Response delete_Version(@PathParam("project") String project, @PathParam("version") String version) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_PROJECT, project);
    // The project and the version must both resolve before ResponseUtil.deleted receives the
    // version entity.
    return ResponseUtil.deleted(getVersion(getProject(project), version, true));
  }

  private Entity getProject(String shortName) {
    Entity project = ProjectImpl.findProject(shortName);
    ResponseUtil.assertExist("Project", project, shortName, true);
    return project;
  }

  // Returns the first of the project's versions whose name property equals name, after assertExist
  // checks it against shouldExist.
  private Entity getVersion(Entity project, String name, boolean shouldExist) {
    Entity field = QueryOperations.getFirst(QueryOperations.query(IssueVersionsService.getProjectVersions(project), "Field", new PropertyEqual("name", name)));
    ResponseUtil.assertExist("Version", field, name, shouldExist);
    return field;
  }

  // Produces admin/project/{project}/version/{version} with no query parameters.
  private UrlUtil.Url getUrl(String projectShortName, String version) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", projectShortName, "version"}).addPathElements(version).addQueryParameters();
  }

  // Null-safe inequality used to detect a rename: (null, "1.0") is true, ("1.0", "1.0") is false,
  // and (null, null) is false.
  private static boolean isNotEqual(Object first, Object second) {
    return (first != null ? !first.equals(second) : first != second);
  }
}
