/*
 * Exposes one internal GET endpoint that lists the user groups an issue can be made visible to.
 * The issue comes from the path through the "issueById" transformer. The caller must be logged in
 * and have READ access to it. The result is the all-users group first, then the groups of the
 * issue's project in the order getSortedGroupsForVisibility returns, each wrapped as a
 * UserGroupRef.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.UserGroupRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/issueInternal")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class IssueInternalResource implements Resource {
  public IssueInternalResource() {
  }

  @GET
  @Path("/visibilityGroups/{issue}")
  public List<UserGroupRef> get_VisibilityGroupsIssue(@Transformer("issueById") @PathParam("issue") Entity issue) {
    IsLoggedInSecurityConstraint.check();
    // Read access on the issue is required before its project's groups are exposed.
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);

    List<Entity> groups = ListSequence.fromList(new ArrayList<Entity>());
    // The all-users bean is added unconditionally, so it always heads the list whatever the
    // project returns.
    ListSequence.fromList(groups).addElement((Entity) ServiceLocator.getBean("allUsersGroup"));
    // The project's groups are appended as given, with no filtering against the group already
    // added.
    ListSequence.fromList(groups).addSequence(Sequence.fromIterable(UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(issue, "project"))));

    // The wrapped refs are copied into a new ArrayList, so the returned list is concrete rather
    // than a lazy sequence.
    return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), ListSequence.fromList(groups).select(new ISelector<Entity, UserGroupRef>() {
      public UserGroupRef select(Entity it) {
        return new UserGroupRef(it);
      }
    }));
  }
}
