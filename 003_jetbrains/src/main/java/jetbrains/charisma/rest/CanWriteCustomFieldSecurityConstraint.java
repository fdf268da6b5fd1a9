/*
 * Throws ForbiddenException only when the issue's project has a custom field with the given name
 * and that field fails its write-access check. The query and the check run in a transient session,
 * and that session is committed here, or aborted on failure, only when no session was current at
 * entry.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanWriteCustomFieldSecurityConstraint {
  public static void check(final Entity __issue, final String __fieldName) {
    boolean hasAccess = false;
    boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tss = DnqUtils.beginTransientSession("check_0");
    try {
      // Takes the first entity in the project's fields link, typed as ProjectCustomField, whose
      // prototype link points to a CustomFieldPrototype whose name equals the given field name.
      Entity field = QueryOperations.<Entity>getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(AssociationSemantics.getToOne(__issue, "project"), "fields")), "ProjectCustomField", new QueryTree.LinksEqualDecorator("prototype", new QueryTree.PropertyEqual("name", __fieldName), "CustomFieldPrototype")));
      // A missing field counts as allowed: for a name that matches none of the project's fields,
      // field is null and access is granted without calling isWriteAccessible.
      hasAccess = EntityOperations.equals(field, null) || ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(field);
    } catch (Throwable e) { // rollback and rethrow
      if (newTransientSession) {
        TransientStoreUtil.abort(e, tss);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newTransientSession) {
        TransientStoreUtil.commit(tss);
      }
    }

    // The denial is thrown after the finally block, so it never passes through the abort path.
    if (!(hasAccess)) {
      throw new ForbiddenException("You have no access to write custom field.");
    }

  }
}
