/*
 * Lists every user group for administrators at /admin/group as UserGroupRef items ordered by group
 * name. The MustBeRootSecurityConstraint check runs first. The query and wrapping then happen
 * inside a transient session that is joined if one is current, and otherwise opened here, aborted
 * on failure and committed at the end.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/group")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminGroupResource implements RestResource {
  public AdminGroupResource() {
  }

  @GET
  @Path("")
  public List<UserGroupRef> get() {
    MustBeRootSecurityConstraint.check();
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_0");
    try {
      // SortOperations.sort orders UserGroup entities by the key from the selector. "All Users" is
      // the fallback handed to the name getter, so a group with no stored name sorts under that
      // key.
      return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.<com.jetbrains.teamsys.database.Entity>fromIterable(SortOperations.sort("UserGroup", "name", null, SortOperations.toComparator(new ISelector<com.jetbrains.teamsys.database.Entity, Comparable>() {
        public Comparable select(com.jetbrains.teamsys.database.Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }), true)).<UserGroupRef>select(new ISelector<com.jetbrains.teamsys.database.Entity, UserGroupRef>() {
        public UserGroupRef select(com.jetbrains.teamsys.database.Entity it) {
          return new UserGroupRef(it);
        }
      }));
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }
}
