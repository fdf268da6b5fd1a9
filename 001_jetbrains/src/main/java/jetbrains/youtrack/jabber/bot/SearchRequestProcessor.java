/*
 * Handles chat messages starting with "/" as issue searches, run through the current user's search
 * request, and replies through the "jabberListener" bean. After the slash is stripped, the outcome
 * is checked in order. Parse errors get an error reply with parser suggestions. A query naming one
 * issue that matches only that issue gets a detailed view. Otherwise up to SUGGESTIONS_LIMIT
 * issues are listed by ID and shortened summary, with "And more..." when further results exist.
 * Any "/" message returns true, even on failure, while other messages return false so another
 * processor can take them.
 */
package jetbrains.youtrack.jabber.bot;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.service.SingleIssueAnalyzer;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SearchRequestProcessor implements IMessageProcessor {
  /**
   * Used both as the page size of the issue list and as the maximum number of parser suggestions.
   */
  private static final int SUGGESTIONS_LIMIT = 10;
  /**
   * Summaries longer than this are cut to 146 characters plus "...", 149 in all.
   */
  private static final int MAX_SUMMARY_LENGTH = 146;

  public SearchRequestProcessor() {

  }

  public boolean tryProcess(String message) {
    if (!(message.startsWith("/"))) {
      return false;
    }
    // The slash is stripped before parsing; reply texts add it back when quoting the request.
    message = message.substring(1);
    final Entity searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
    // A null result means the search could not be run at all, handled by the final else branch.
    final FilterData filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).search(message, null, searchRequest);
    if (filterData != null) {
      if (Sequence.fromIterable(filterData.getParseErrors()).isNotEmpty()) {
        checkErrors(filterData, message);
        return true;
      }
      if (tryOneIssueFound(filterData, message)) {
        return true;
      }
      final Wrappers._T<String> issuesStr = new Wrappers._T<String>("");
      // Only the first page of SUGGESTIONS_LIMIT issues is fetched and listed.
      Iterable<Entity> issues = filterData.getPage(0, SUGGESTIONS_LIMIT);
      // An empty result sends a "no issues" reply, with completions for the query where the parser
      // offers any.
      if (QueryOperations.isEmpty(issues)) {
        String suggestMessage = "No issues found for your request '/" + message + "'";
        String parserSuggestions = makeSuggestions(message);
        if (parserSuggestions != null && parserSuggestions.length() > 0) {
          suggestMessage += "<br/>Possible cases:<br/>" + parserSuggestions;
        }
        suggestMessage += "<br/>To view help, type /help or /?";
        ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(suggestMessage);
      }
      Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          issuesStr.value = issuesStr.value + ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it) + " " + cutSummary(PrimitiveAssociationSemantics.<String>get(it, "summary", String.class, null)) + "<br/>";
        }
      });
      // Fetching one issue at offset SUGGESTIONS_LIMIT shows whether an eleventh result exists,
      // without counting them all.
      if (!(QueryOperations.isEmpty(filterData.getPage(SUGGESTIONS_LIMIT, 1)))) {
        issuesStr.value += "And more...";
      }
      ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(issuesStr.value);
      return true;
    } else {
      ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser("Some problems occured while parsing your search request." + "<br/>" + "To view help, type /help or /?");
      return true;
    }
  }

  private String issueToDetailedString(Entity issue) {
    // The text opens with the issue ID and shortened summary.
    final Wrappers._T<String> result = new Wrappers._T<String>(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " " + cutSummary(PrimitiveAssociationSemantics.<String>get(issue, "summary", String.class, null)) + "<br/>");
    final Entity currentIssue = issue;
    // Only the first four of the project's sorted fields are shown, each as "prototype name: value
    // presentation for this issue".
    Sequence.fromIterable(QueryOperations.<Entity>take(((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(issue, "project"), "Project")).getSortedFields(AssociationSemantics.<Entity>getToOne(issue, "project")), 4)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        String name = PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(it, "prototype"), "name", String.class, null);

        String value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getValuePresentation(currentIssue, it);

        result.value = result.value + "<br/>" + name + ": " + value;
      }
    });
    // The full description follows, or "No description" when it is null or empty.
    result.value += "<br/>" + (SearchRequestProcessor.isNotEmpty(PrimitiveAssociationSemantics.getBlobAsString(issue, "description")) ? PrimitiveAssociationSemantics.getBlobAsString(issue, "description") : "No description");
    // The text is capped at 2000 characters; longer text keeps 1996 characters plus "...", 1999 in
    // all.
    if (result.value.length() > 2000) {
      result.value = result.value.substring(0, 1996) + "...";
    }
    return result.value;
  }

  private String makeSuggestions(String query) {
    // Suggestions are requested at the end of the query text (caret at query.length()), at most
    // SUGGESTIONS_LIMIT, each shown as "option (description)".
    Iterable<SuggestItem> suggestions = ((Parser) ServiceLocator.getBean("parser")).suggest(null, query, new Context(), query.length(), SUGGESTIONS_LIMIT);
    final Wrappers._T<String> result = new Wrappers._T<String>("");
    if (Sequence.fromIterable(suggestions).isNotEmpty()) {
      Sequence.fromIterable(suggestions).visitAll(new IVisitor<SuggestItem>() {
        public void visit(SuggestItem it) {
          result.value += "<br/>" + it.getOption() + " (" + it.getDescription() + ")";
        }
      });
    }
    return result.value;
  }

  private boolean tryOneIssueFound(FilterData filterData, String message) {
    // The issue named by the query text, if any, is shown in detail only when the search returns
    // that issue and nothing else. The iterator checks this by reading one element and then
    // confirming no second exists.
    Entity requestedIssue = SingleIssueAnalyzer.getSingleRequestedIssue(filterData.getContext(), message);
    if (!(EntityOperations.equals(requestedIssue, null))) {
      Iterator<Entity> itr = Sequence.fromIterable(filterData.getIssues(true, false)).iterator();
      if (itr.hasNext()) {
        Entity returnedIssue = itr.next();
        if (SearchRequestProcessor.equalsNullSafe(requestedIssue, returnedIssue) && !(itr.hasNext())) {
          ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(issueToDetailedString(requestedIssue));
          return true;
        }
      }
    }
    return false;
  }

  private void checkErrors(final FilterData filterData, String message) {
    final Wrappers._T<String> errorMessage = new Wrappers._T<String>("Problems parsing search request:<br/>");
    // Each parse error is rendered against the filter's context and put on its own line.
    Sequence.fromIterable(filterData.getParseErrors()).visitAll(new IVisitor<ParseError>() {
      public void visit(ParseError it) {
        errorMessage.value = errorMessage.value + it.getMessage(filterData.getContext()) + " <br/>";
      }
    });
    String parserSuggestions = makeSuggestions(message);
    if (parserSuggestions != null && parserSuggestions.length() > 0) {
      errorMessage.value += "<br/>Possible cases:<br/>" + parserSuggestions;
    }
    errorMessage.value += "To view help, type /help or /?";
    ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(errorMessage.value);
  }

  public static String cutSummary(String summary) {
    // For example, a 200-character summary yields its first 146 characters followed by "...".
    return (summary.length() > MAX_SUMMARY_LENGTH ? summary.substring(0, MAX_SUMMARY_LENGTH) + "..." : summary);
  }

  public static boolean isNotEmpty(String text) {
    return text != null && text.length() > 0;
  }

  private static boolean equalsNullSafe(Object first, Object second) {
    // Two nulls count as equal, and a null first argument never equals a non-null second.
    return (first != null ? first.equals(second) : first == second);
  }
}
