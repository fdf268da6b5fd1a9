/*
 * Backs the search box with three logged-in GET endpoints: completion suggestions, style ranges
 * for underlining the query, and both together. Each endpoint turns the wfId folder ids into
 * folder entities and passes them to the "parser" bean along with a fresh Context. A missing query
 * becomes "" and a missing caret the query's end. Suggestions are the parser's own items followed
 * by items from the user's recent-query cache.
 */
package jetbrains.charisma.restInternal;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

@Path("/search")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class SearchResource implements Resource {
  public SearchResource() {
  }

  @GET
  @Path("/suggest")
  @Produces({"application/x-javascript;charset=UTF-8", MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
  public JaxbSuggest get_Suggest(@QueryParam("wfId") Set<String> wfId, @QueryParam("query") String query, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit) {
    IsLoggedInSecurityConstraint.check();

    // With no wfId parameters, folders is an empty IssueFolder query rather than null.
    Iterable<Entity> folders = getFolders(wfId);

    return getSuggests(query, caret, optionsLimit, folders);
  }

  @GET
  @Path("/underline")
  @Produces({"application/x-javascript;charset=UTF-8", MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
  public JaxbStyledUnderline get_Underline(@QueryParam("wfId") Set<String> wfId, @QueryParam("query") String query) {
    IsLoggedInSecurityConstraint.check();

    Iterable<Entity> folders = getFolders(wfId);

    return getUnderline(query, folders);
  }

  @GET
  @Path("/underlineAndSuggest")
  @Produces({"application/x-javascript;charset=UTF-8", MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
  public JaxbStyledUnderlineAndSuggest get_UnderlineAndSuggest(@QueryParam("wfId") Set<String> wfId, @QueryParam("query") String query, @QueryParam("caret") Integer caret, @QueryParam("optionsLimit") Integer optionsLimit) {
    IsLoggedInSecurityConstraint.check();

    Iterable<Entity> folders = getFolders(wfId);

    // The combined response builds the underline and the suggestions from the same query and
    // folders, and treats a null query or caret the same way as the single endpoints.
    return new JaxbStyledUnderlineAndSuggest(getUnderline(query, folders), getSuggests(query, caret, optionsLimit, folders));
  }

  private JaxbSuggest getSuggests(String query, Integer caret, Integer optionsLimit, Iterable<Entity> folder) {
    query = query == null ? "" : query;
    // A missing caret means the end of the query; for query "state: Op", caret becomes 9.
    caret = caret == null ? query.length() : caret;

    return new JaxbSuggest(query, caret, getSuggestsItems(query, caret, optionsLimit, folder));
  }

  private Iterable<SuggestItem> getSuggestsItems(String query, Integer caret, Integer optionsLimit, Iterable<Entity> folders) {
    query = query == null ? "" : query;
    caret = caret == null ? query.length() : caret;
    // The limit falls back to 15 when it is missing or below 1: 0 or -3 give 15, while 5 stays 5.
    optionsLimit = (optionsLimit == null || optionsLimit < 1) ? 15 : optionsLimit;

    // Recent suggestions come from the cache tied to the current resident's search request,
    // matched against the same query and caret.
    Iterable<SuggestItem> recentSuggestionsItems = RecentQueryCache.getSuggests(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), query, caret);
    // optionsLimit is passed only to the parser; the recent items are concatenated after it, so
    // the combined result can be longer than the limit.
    Iterable<SuggestItem> suggestItems = Sequence.fromIterable(((Parser) ServiceLocator.getBean("parser")).suggest(folders, query, new Context(), caret, optionsLimit)).concat(Sequence.fromIterable(recentSuggestionsItems));

    return suggestItems;
  }

  private JaxbStyledUnderline getUnderline(String query, Iterable<Entity> folders) {
    query = query == null ? "" : query;
    Iterable<StyleRange> ranges = ((Parser) ServiceLocator.getBean("parser")).getStyleRanges(folders, query, new Context());

    return new JaxbStyledUnderline(query, ranges);
  }

  private Iterable<Entity> getFolders(@Nullable Set<String> ids) {
    // A null set and an empty set are both handled here, and both give the empty folder query.
    if (ids == null || SetSequence.fromSet(ids).isEmpty()) {
      return QueryOperations.empty("IssueFolder");
    }

    return SetSequence.fromSet(ids).select(new ISelector<String, Entity>() {
      public Entity select(String it) {
        // No filtering happens, so whatever findById returns for an id that matches no folder goes
        // into the sequence as is.
        return IssueFolderImpl.findById(it);
      }
    });
  }
}
