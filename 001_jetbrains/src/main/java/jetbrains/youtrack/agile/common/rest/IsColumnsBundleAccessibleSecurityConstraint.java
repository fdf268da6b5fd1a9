/*
 * Guards changes to an agile board's columns by running three checks in order and throwing on the
 * first that fails. It rejects a null board, then requires update access on the bundle behind the
 * board's state field, then refuses while column bundles are being copied. Passing all three
 * simply returns.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.Nullable;

public class IsColumnsBundleAccessibleSecurityConstraint {
  public static void check(@Nullable Entity agile) {
    if (EntityOperations.equals(agile, null)) {
      throw new NullPointerException("Agile can not be null");
    }
    // The bundle is reached through stateField and then bundle, and the same entity is both the
    // receiver and the argument of the UPDATE access test.
    if (!(
      ((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "Bundle")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"))
    )) {
      throw new ForbiddenException("You have no rights to update fields in bundle " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "name", String.class, null) + ", because it is used in projects, where you are not an admin.");
    }
    // This check runs after the access test, so a caller without rights gets the rights error even
    // while a copy is running.
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isColumnsBundlesAreBeingCopied(agile)) {
      throw new ForbiddenException("Columns are being copied now.");
    }
  }
}
