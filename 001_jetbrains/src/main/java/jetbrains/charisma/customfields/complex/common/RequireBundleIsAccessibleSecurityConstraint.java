/*
 * Guards access to a named bundle: finds the first Bundle entity whose name matches and returns
 * normally only if it exists and is read-accessible.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequireBundleIsAccessibleSecurityConstraint {
  public static void check(String bundleName) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "Bundle", new PropertyEqual("name", bundleName)));
    // The null test short-circuits before the cast, so a missing name and an unreadable bundle
    // both end at the same ForbiddenException.
    if (!(EntityOperations.equals(bundle, null)) && ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isReadAccessible(bundle)) {
      return;
    }
    throw new ForbiddenException("You have no permissions for bundle [ " + bundleName + " ]");
  }
}
