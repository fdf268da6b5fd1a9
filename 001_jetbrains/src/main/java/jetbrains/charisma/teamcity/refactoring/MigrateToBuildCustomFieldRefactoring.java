/*
 * Moves builds into the Build custom field through the RefactoringSuppliedField base class. apply
 * runs the base conversion first, then gives every TeamcityBuildConfMapping a maintainer and a
 * build field, and finally removes all TeamcityProjectBuild entities. refactorIssue replaces the
 * base per-issue hook: it copies the build id and server onto the matching new Build value, then
 * hands off to the base logic. The removal comes last because refactorIssue looks up
 * TeamcityProjectBuild entities to find each server.
 */
package jetbrains.charisma.teamcity.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.predefined.RefactoringSuppliedField;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.teamcity.persistence.TeamcityBuild;
import jetbrains.charisma.teamcity.ui.TeamcityBuildConfMappingDTO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MigrateToBuildCustomFieldRefactoring extends RefactoringSuppliedField {

  public MigrateToBuildCustomFieldRefactoring() {
  }

  @Override
  public void apply(Entity metaData) {
    super.apply(metaData);
    refactorMapping();
    deleteTeamcityProjectBuilds();
  }

  private void deleteTeamcityProjectBuilds() {
    for (Entity build : QueryOperations.queryGetAll("TeamcityProjectBuild")) {
      EntityOperations.remove(build);
    }
    // Flushes the removals held in the current transient session.
    DnqUtils.getCurrentTransientSession().flush();
  }

  @Override
  protected void refactorIssue(Entity issue, String oldValueName, Entity oldValue) {
    Entity teamcityProjectBuild = QueryOperations.getFirst(QueryOperations.query("TeamcityProjectBuild", new LinkEqual("build", oldValue)));
    // Follows the issue's project to the new field's project field, casts that to
    // BundleProjectCustomField, takes the children of its bundle, and picks the first child whose
    // name equals oldValueName, cast to Build.
    Entity newBuild = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(DnqUtils.cast(getNewField().getProjectField(AssociationSemantics.getToOne(issue, "project"), false), "BundleProjectCustomField"), "bundle"), "children"), "Field", new PropertyEqual("name", oldValueName))), "Build");
    // When no same-named value exists in the bundle, nothing is copied, but the base hook still
    // runs.
    if (!EntityOperations.equals(newBuild, null)) {
      TeamcityBuild tb = TeamcityBuild.get(newBuild);
      tb.setBuildId((String) PrimitiveAssociationSemantics.get(oldValue, "buildId", String.class, null));
      tb.setServer(DnqUtils.cast(AssociationSemantics.getToOne(teamcityProjectBuild, "server"), "TeamcityServer"));
    }
    super.refactorIssue(issue, oldValueName, oldValue);
  }

  private void refactorMapping() {
    // Picks a maintainer in fallback order: the root user, then the first user with ADMIN_APP
    // permission, then the first user of all.
    Entity someAdmin = ((UserService) ServiceLocator.getBean("userService")).getRoot();
    if (EntityOperations.equals(someAdmin, null)) {
      someAdmin = QueryOperations.getFirst(UserImpl.getUsersWithPermission(Permission.ADMIN_APP, null));
    }
    if (EntityOperations.equals(someAdmin, null)) {
      someAdmin = QueryOperations.getFirst(UserImpl.all());
    }
    for (Entity m : Sequence.fromIterable(QueryOperations.queryGetAll("TeamcityBuildConfMapping"))) {
      DirectedAssociationSemantics.setToOne(m, "maintainer", someAdmin);
      // Uses the first build field available for the mapping's project, so a project with several
      // build fields always gets the first one returned.
      DirectedAssociationSemantics.setToOne(m, "buildField", QueryOperations.getFirst(TeamcityBuildConfMappingDTO.getBuildFields(AssociationSemantics.getToOne(m, "project"))));
    }
    DnqUtils.getCurrentTransientSession().flush();
  }
}
