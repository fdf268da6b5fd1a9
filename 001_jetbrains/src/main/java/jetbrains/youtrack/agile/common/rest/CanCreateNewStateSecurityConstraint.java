/*
 * Guards creating a new column on a board with two checks in order. First, the user must have
 * update access to every column bundle the board uses, or a localized ForbiddenException is
 * thrown. Then, if bundle copying is still running for the board, an IllegalStateException is
 * thrown.
 */
package jetbrains.youtrack.agile.common.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class CanCreateNewStateSecurityConstraint {
  public static void check(Entity agile) {
    {
      if (!((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).hasUpdateAccessToAllColumnBundles(agile)) {
        throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("canCreateNewState.To_create_new_columns_you_are_to_have_permissions_to_create_element_in_all_bundles_affected_by_this_board"));
      }
      // Because this check runs second, a user without bundle access gets the forbidden error even
      // while copying is pending.
      if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isColumnsBundlesAreBeingCopied(agile)) {
        throw new IllegalStateException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("canCreateNewState.Cannot_create_new_state_There_are_not_finished_jobs_for_bundles"));
      }
    }
  }
}
