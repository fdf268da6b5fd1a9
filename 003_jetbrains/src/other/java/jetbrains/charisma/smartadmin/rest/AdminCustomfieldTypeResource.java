/*
 * Serves read-only REST views for administrators of the custom field types returned by the
 * customTypesManager bean: a list of the types not marked hidden, and a single type looked up by
 * name. Both handlers run the MustBeRootSecurityConstraint check and the same joined-or-owned
 * transient session pattern as the other admin resources, although they read only the list
 * returned by getTypes.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

@Path("/admin/customfield/type")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminCustomfieldTypeResource implements RestResource {
  public AdminCustomfieldTypeResource() {
  }

  // Drops types whose isHidden() is true, then wraps each remaining one in a CustomFieldTypeRef;
  // the result is copied into an ArrayList before an owned session is committed.
  @GET
  @Path("")
  public List<CustomFieldTypeRef> get() {
    MustBeRootSecurityConstraint.check();
    // The session is owned only when none is current; an owned one is aborted on failure and
    // committed in finally, and checked exceptions are rethrown wrapped in RuntimeException.
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_0");
    try {
      return ListSequence.fromListWithValues(new ArrayList<CustomFieldTypeRef>(), ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
        public boolean accept(CustomFieldType it) {
          return !(it.isHidden());
        }
      }).<CustomFieldTypeRef>select(new ISelector<CustomFieldType, CustomFieldTypeRef>() {
        public CustomFieldTypeRef select(CustomFieldType it) {
          return new CustomFieldTypeRef(it);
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

  // Returns the first type whose name equals the path value, compared null-safely and without
  // decoding. Hidden types are not filtered here, so a hidden type can still be fetched by its
  // exact name.
  @GET
  @Path("/{typeName}")
  public CustomFieldTypeRef get_TypeName(@PathParam("typeName") final String typeName) {
    MustBeRootSecurityConstraint.check();
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_TypeName_0");
    try {
      CustomFieldType type = ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
        public boolean accept(CustomFieldType it) {
          return ObjectUtils.equals(it.getName(), typeName);
        }
      }).first();
      // A null type, meaning no name matched, is the only case this check tests, and its message
      // carries the name exactly as received.
      RestAdminUtil.assertNotFound(type != null, Entity.CUSTOM_FIELD_TYPE.notFound(typeName));
      return new CustomFieldTypeRef(type);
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
