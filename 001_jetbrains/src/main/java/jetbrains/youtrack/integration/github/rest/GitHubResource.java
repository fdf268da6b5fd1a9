/*
 * Serves GET /gitHub/checkCommit, which sends the caller to a commit page. Given an issue id and a
 * commit sha, it asks GitHubRest whether each GithubRepo linked to the issue's project holds that
 * commit. The first repository that has it wins, with a 302 redirect to that commit's URL. If none
 * has it, a 303 redirect points to the CommitNotFound page, carrying the same issueId and sha.
 */
package jetbrains.youtrack.integration.github.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;

import webr.framework.url.UrlUtil;

@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Path("/gitHub")
@ResourceFilters({jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter.class})
public class GitHubResource implements Resource {
  public GitHubResource() {
  }
  @GET
  @Path("/checkCommit")
  public Response get_CheckCommit(@QueryParam("issueId") String issueId, @QueryParam("sha") String sha) {
    Entity issue = IssueImpl.fromId(issueId);
    // Only repositories whose project link equals the issue's project are checked; each
    // isCommitThere call is its own GitHub request, and the loop returns at the first hit, so
    // later repositories are not queried.
    Iterable<Entity> repos = QueryOperations.query(null, "GithubRepo", new LinkEqual("project", AssociationSemantics.getToOne(issue, "project")));
    for (Entity repo : Sequence.fromIterable(repos)) {
      boolean commitThere = GitHubRest.getInstance().isCommitThere(repo, sha);
      if (commitThere) {
        // The commit URL comes from the persistent GithubRepo class for this entity, built from
        // the sha.
        return Response.status(ClientResponse.Status.FOUND).location(java.net.URI.create(((GithubRepoImpl)DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getUrlString(sha, repo))).build();
      }
    }
    // Reached when no linked repository reports the commit, including when the project has no
    // repositories at all. Both values are passed back as query parameters through the
    // typeConvertManager bean, so the not-found page can show or retry them.
    return Response.status(ClientResponse.Status.SEE_OTHER).header("Location", UrlUtil.getHtmlTemplateUri("CommitNotFound", "", new QueryParameter[]{new QueryParameter("issueId", issueId, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("sha", sha, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})).build();
  }
}
