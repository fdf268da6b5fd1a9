/*
 * Lists every constant of the security Permission enum at /admin/permission as a REST Permission
 * bean. Each bean carries the constant's name and its humanized name, in the order that values()
 * returns.
 */
package jetbrains.charisma.smartadmin.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;

@Path("/admin/permission")
@Produces({MediaType.APPLICATION_XML + ";" + "charset=UTF-8", MediaType.APPLICATION_JSON + ";" + "charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminPermissionResource implements Resource {
  public AdminPermissionResource() {
  }

  @GET
  public List<Permission> get() {
    // No security constraint is checked before the list is built.
    final List<Permission> result = new ArrayList<Permission>();
    // values() yields the constants in declaration order, so the first declared constant becomes
    // the first bean. Each bean pairs name(), the exact constant identifier, with
    // getHumanizedName() for display.
    result.addAll(ListSequence.fromListWithValues(new ArrayList<Permission>(), Sequence.fromIterable(Sequence.fromArray(jetbrains.charisma.persistence.security.Permission.values())).select(new ISelector<jetbrains.charisma.persistence.security.Permission, Permission>() {
      public Permission select(jetbrains.charisma.persistence.security.Permission it) {
        return new Permission(it.name(), it.getHumanizedName());
      }
    })));
    return result;
  }
}
