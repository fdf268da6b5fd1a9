/*
 * Guards REST calls on a project. check throws BadRequestException when TimeTrackingProjectService
 * reports time tracking as disabled for the project entity, and returns normally otherwise. The
 * message names the project, falling back to IssueFolderImpl's null-name value when the name is
 * unset.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingProjectService;

public class TimeTrackingEnabledSecurityConstraint {

  public static void check(final Entity p) {
    final boolean enabled = TimeTrackingProjectService.isTimeTrackingEnabled(p);
    if (!enabled) {
      throw new BadRequestException("Time tracking for project " + (String) PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName()) + " is disabled.");
    }
  }

}
