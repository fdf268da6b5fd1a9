/*
 * Requires the caller to hold update access on a project and throws ForbiddenException otherwise.
 * The project comes from the agile board when one is given; otherwise it is looked up by its short
 * name.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public class IsProjectAdminSecurityConstraint {
  public static void check(@Nullable Entity agile, @Nullable String projectShortName) {
    // A non-null agile takes precedence, and projectShortName is then ignored; only a null agile
    // makes the short name select the project.
    Entity project = (EntityOperations.equals(agile, null) ? ProjectImpl.findProject(projectShortName) : AssociationSemantics.getToOne(agile, "project"));
    if (!(
      ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.UPDATE.get(), project)
    )) {
      throw new ForbiddenException("You must be project admin.");
    }
  }
}
