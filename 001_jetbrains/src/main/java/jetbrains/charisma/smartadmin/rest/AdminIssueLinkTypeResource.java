/*
 * Serves root-only admin REST endpoints for issue link types under /admin/issueLinkType: list all,
 * read one by name, create, update and delete. Every handler starts with
 * IsRootSecurityConstraint.check and resolves the IssueLinkPrototype by name through
 * EntityGetterUtil. It then reads or sets the name, sourceToTarget (outward), targetToSource
 * (inward), directed and aggregation properties inside the transaction opened by
 * TransactionalResourceFilter.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

@Path("/admin/issueLinkType")
@Produces({MediaType.APPLICATION_XML + ";" + "charset=UTF-8", MediaType.APPLICATION_JSON + ";" + "charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminIssueLinkTypeResource implements Resource {
  public AdminIssueLinkTypeResource() {
  }

  @GET
  public List<IssueLinkPrototype> get() {
    IsRootSecurityConstraint.check();
    final List<IssueLinkPrototype> result = new ArrayList<IssueLinkPrototype>();
    // Every link type, sorted by its name property, is wrapped in an IssueLinkPrototype bean.
    final Iterable<Entity> linkTypes = QueryOperations.query(QueryOperations.queryGetAll("IssueLinkPrototype"), "IssueLinkPrototype", new SortByProperty(null, "name", true));
    result.addAll(ListSequence.fromListWithValues(new ArrayList<IssueLinkPrototype>(), Sequence.fromIterable(linkTypes).select(new ISelector<Entity, IssueLinkPrototype>() {
      public IssueLinkPrototype select(Entity it) {
        return new IssueLinkPrototype(it);
      }
    })));
    return result;
  }

  @GET
  @Path("/{name}")
  public IssueLinkPrototype get_Name(@PathParam("name") String name) {
    IsRootSecurityConstraint.check();
    Entity result = EntityGetterUtil.getIssueLinkPrototype(name, true);
    return new IssueLinkPrototype(result);
  }

  @PUT
  @Path("/{name}")
  public Response put_Name(@PathParam("name") String name, @QueryParam("outwardName") String outwardName, @QueryParam("inwardName") String inwardName, @QueryParam("directed") boolean directed, @QueryParam("aggregation") Boolean aggregation) {
    IsRootSecurityConstraint.check();
    // check exists
    EntityGetterUtil.getIssueLinkPrototype(name, false);
    // The outward name is always required; the inward name is required only for a directed type.
    ResponseUtil.isRequired("outwardName", outwardName);
    // directed is a primitive boolean, so an absent query parameter reads as false and skips the
    // inward-name check. For example, no directed and no inwardName are accepted, and a null
    // inward name is stored.
    if (directed) {
      ResponseUtil.isRequired("inwardName", inwardName);
    }
    // A missing aggregation becomes false, so the stored flag is always set.
    if (aggregation == null) {
      aggregation = false;
    }
    // The entity is created only after all checks have passed, and then each property is set from
    // the parameters.
    Entity result = IssueLinkPrototypeImpl.constructor();
    PrimitiveAssociationSemantics.set(result, "name", name, String.class);
    PrimitiveAssociationSemantics.set(result, "sourceToTarget", outwardName, String.class);
    PrimitiveAssociationSemantics.set(result, "targetToSource", inwardName, String.class);
    PrimitiveAssociationSemantics.set(result, "directed", directed, Boolean.class);
    PrimitiveAssociationSemantics.set(result, "aggregation", aggregation, Boolean.class);
    return ResponseUtil.created(RestAdminUrls.getIssueLinkType(name));
  }

  @POST
  @Path("/{name}")
  public Response post_Name(@PathParam("name") String name, @QueryParam("newName") String newName, @QueryParam("outwardName") String outwardName, @QueryParam("inwardName") String inwardName, @QueryParam("directed") Boolean directed, @QueryParam("aggregation") Boolean aggregation) {
    IsRootSecurityConstraint.check();
    Entity result = EntityGetterUtil.getIssueLinkPrototype(name, true);
    // Boolean flags apply only when sent, and names only when non-empty, so an empty outwardName
    // or inwardName cannot blank the stored value.
    if (directed != null) {
      PrimitiveAssociationSemantics.set(result, "directed", directed, Boolean.class);
    }
    if (aggregation != null) {
      PrimitiveAssociationSemantics.set(result, "aggregation", aggregation, Boolean.class);
    }
    if (outwardName != null && outwardName.length() > 0) {
      PrimitiveAssociationSemantics.set(result, "sourceToTarget", outwardName, String.class);
    }
    if (inwardName != null && inwardName.length() > 0) {
      PrimitiveAssociationSemantics.set(result, "targetToSource", inwardName, String.class);
    }
    // The name before any rename is kept for the response; no default is given, so a missing name
    // reads as null.
    String oldName = PrimitiveAssociationSemantics.get(result, "name", String.class, null);
    // A rename happens only for a non-empty newName that differs from the current name. For
    // example, renaming relates to relates is skipped.
    if (newName != null && newName.length() > 0 && isNotEqual(newName, oldName)) {
      // check exists
      EntityGetterUtil.getIssueLinkPrototype(newName, false);
      PrimitiveAssociationSemantics.set(result, "name", newName, String.class);
    }
    // name is read again so the returned URL reflects any rename.
    name = PrimitiveAssociationSemantics.get(result, "name", String.class, null);
    return ResponseUtil.updated(RestAdminUrls.getIssueLinkType(name), oldName, newName);
  }

  @DELETE
  @Path("/{name}")
  public Response delete_Name(@PathParam("name") String name) {
    IsRootSecurityConstraint.check();
    Entity result = EntityGetterUtil.getIssueLinkPrototype(name, true);
    // The resolved entity goes to ResponseUtil.deleted, which builds the response; nothing is
    // removed in this method itself.
    return ResponseUtil.deleted(result);
  }

  // Null-safe inequality: true when exactly one side is null, or when both are non-null and equals
  // returns false.
  private static boolean isNotEqual(Object left, Object right) {
    return left != null ? !(left.equals(right)) : left != right;
  }
}
