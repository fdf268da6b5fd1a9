/*
 * Serves read-only exports for root users: pages of one project's issues and pages of issue links
 * across all issues. Both endpoints check the root constraint first and skip the first after items
 * when after is positive. They then cut the rest to a page size derived from the max query
 * parameter and the maxExportItems setting of the applicationMetaData bean.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkSourceTarget;

@Path("/export")
@Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
@ResourceFilters(TransactionalResourceFilter.class)
public class ExportResource implements Resource {
  public ExportResource() {
  }

  @GET
  @Path("/{project}/issues")
  @Produces("application/xml")
  public IssuesList get_ProjectIssues(
      @Transformer("projectById") @PathParam("project") Entity project,
      @QueryParam("after") Integer after,
      @QueryParam("max") Integer max) {
    IsRootSecurityConstraint.check();
    // Drafts and deleted issues are removed before paging, so after counts only issues that can be
    // exported.
    Iterable<Entity> result = IssueImpl.excludeDraftsAndDeleted(AssociationSemantics.<Entity>getToMany(project, "issues"));
    if (after != null && after > 0) {
      result = QueryOperations.skip(result, after);
    }
    // Same page-size rule as getMaxElementsToImport, written inline.
    max = Math.min((max == null ? 10 : Math.max(1, max)), ((Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null)));
    result = QueryOperations.take(result, max);
    return new IssuesList(result);
  }

  @GET
  @Path("/links")
  public LinksList get_Links(@QueryParam("after") Integer after, @QueryParam("max") Integer max) {
    IsRootSecurityConstraint.check();
    // Links are gathered from the result of querying all issues and paged with Sequence operations
    // rather than QueryOperations.
    Iterable<LinkSourceTarget> result = IssueLinkPrototypeUtil.selectLinks(QueryOperations.queryGetAll("Issue"));
    if (after != null && after > 0) {
      result = Sequence.fromIterable(result).skip(after);
    }
    return new LinksList(Sequence.fromIterable(result).take(getMaxElementsToImport(max)));
  }

  // A missing max gives 10, values below 1 become 1, and the result is capped by maxExportItems.
  // With a cap of 100, max=null gives 10, max=0 gives 1 and max=500 gives 100.
  private int getMaxElementsToImport(Integer max) {
    int maxElementsToImport = (max == null ? 10 : Math.max(1, max));
    maxElementsToImport = Math.min(maxElementsToImport, ((Integer) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxExportItems", Integer.class, null)));
    return maxElementsToImport;
  }

}
