/*
 * Represents a token range in a command that names an issue, and supplies completion suggestions
 * for it. The issue comes from the IFieldValue passed in. The cell is in error when that yields
 * null or the issue is not accessible for LINK, and in the second case its text becomes a
 * localized permission message. Suggestions come in two stages: first issues whose id contains the
 * lowercased prefix, with matching selected issues before a permission-filtered id search. Then,
 * for prefixes of three or more characters, a full-text search over summary and description
 * follows. The suggestion helpers are static, so they work without a cell instance.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.highlight.IssueFieldsDecorator;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextSearch;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class AnyIssueIdCell extends AbstractTokensCell implements IIssueIdCell {
  /**
   * The source of this cell's issue; it is read again on every getIssue call, so nothing is cached
   * here.
   */
  private IFieldValue<Entity> filterField;

  public AnyIssueIdCell(int startToken, int endToken, IFieldValue<Entity> filterField) {
    super(startToken, endToken, null, null);
    this.filterField = filterField;
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    // The prefix is the cell text from startToken up to the cursor position pos, and the replaced
    // range comes from the offsets at pos.
    return getSuggestions(getTokens(), startToken, stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), 15, getText(startToken, pos));
  }

  public String getDebugDescription() {
    // Yields "issueId:" plus the cell text, with "(bad)" appended when no issue resolves.
    return "issueId:" + super.getCellText() + (EntityOperations.equals(getIssue(), null) ? "(bad)" : "");
  }

  public Entity getIssue() {
    return filterField.getFieldValue();
  }

  public boolean isError() {
    // A null issue short-circuits before the accessibility check, so isAccessible is only called
    // on a real entity.
    return EntityOperations.equals(getIssue(), null) || !(((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).isAccessible(Operation.LINK, getIssue()));
  }

  @Override
  public String getText() {
    // getLinkErrorText returns null for a missing issue, so an unresolved cell still shows its
    // typed text; only an existing but inaccessible issue replaces it with the message.
    String res = getLinkErrorText(getIssue());
    return (res == null ? super.getText() : res);
  }

  public String getUnderlineStyle() {
    return "field";
  }

  public static Iterable<SuggestItem> getSuggestions(List<Word> tokens, int startToken, int endToken, Context ctx, final int completionStart, final int completionEnd, int match, int max, String prefix) {
    // Stays empty unless more than one issue is selected.
    Iterable<Entity> selectedIssuesById = Collections.emptyList();

    // The prefix is lowercased once and compared with lowercased ids, so id matching ignores case.
    final String lowerCasePrefix = prefix.toLowerCase();
    // with several selected issues, the matching ones are suggested first; selected issues are left out of the search
    if (QueryOperations.getSize(ctx.getSelectedIssues()) > 1) {
      selectedIssuesById = Sequence.fromIterable(ctx.getSelectedIssues()).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it).toLowerCase().indexOf(lowerCasePrefix) != -1;
        }
      });
    }
    Entity p = null;
    // The search is narrowed to a project only when all selected issues share one; otherwise p
    // stays null and all issues are searched.
    if (ctx.isSelectedIssuesFromSameProject()) {
      p = QueryOperations.getFirst(ctx.getSelectedProjects());
    }
    // Matching selected issues come first, then the search results, which exclude every selected
    // issue, so a selected issue is listed at most once.
    Iterable<Entity> issuesById = QueryOperations.concat(selectedIssuesById, getIssuesByIdSearch(lowerCasePrefix, p, ctx.getSelectedIssues()));
    // Each issue becomes a suggestion whose highlighted range is where the prefix sits in its id.
    Iterable<SuggestItem> resById = Sequence.fromIterable(issuesById).select(new ISelector<Entity, SuggestItem>() {
      public SuggestItem select(Entity it) {
        return getSuggestion(it, completionStart, completionEnd, lowerCasePrefix);
      }
    });


    // issuesById doubles as the exclusion list, so an issue already offered by id is not offered
    // again by text search.
    return getTextSearchSuggests(lowerCasePrefix, p, tokens, startToken, endToken, completionStart, completionEnd, resById, issuesById);
  }

  private static Iterable<Entity> getIssuesByIdSearch(String prefix, Entity p, Iterable<Entity> excepting) {
    Iterable<Entity> issuesById;

    // An empty or null prefix lists the project's issues, or every issue when p is null; otherwise
    // ids are matched by prefix within p.
    if (prefix == null || prefix.length() == 0) {
      issuesById = (EntityOperations.equals(p, null) ? (Iterable<Entity>) QueryOperations.queryGetAll("Issue") : AssociationSemantics.<Entity>getToMany(p, "issues"));
    } else {
      issuesById = IssueImpl.getIssuesByPrefixUnsecuredUnsorted(prefix, p);
    }
    // The raw set is filtered by the current user's permissions, sorted on the updated property,
    // and stripped of the excepted issues.
    issuesById = QueryOperations.exclude(QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(issuesById, CurrentUserResidence.getResident()), "Issue", new SortByProperty(null, "updated", false)), excepting);

    return issuesById;
  }


  protected static Iterable<SuggestItem> getTextSearchSuggests(String prefix, Entity p, List<Word> tokens, int startToken, int endToken, final int completionStart, final int completionEnd, Iterable<SuggestItem> resById, Iterable<Entity> excepting) {
    // Text search runs only for prefixes of three or more characters: "ab" returns only the id
    // matches, while "abc" adds text hits after them.
    if ((prefix != null && prefix.length() > 0) && prefix.length() >= 3) {
      // With a project, hits inside it are gathered first and hits in all other projects second;
      // without one, a single search covers all issues and the second list is empty.
      Iterable<Entity> issuesByTextCurProject = (EntityOperations.equals(p, null) ? search(null, prefix) : search(AssociationSemantics.<Entity>getToMany(p, "issues"), prefix));
      Iterable<Entity> issuesByTextOtherProjects = (EntityOperations.equals(p, null) ? (Iterable<Entity>) Collections.<Entity>emptyList() : search(QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), AssociationSemantics.<Entity>getToMany(p, "issues")), prefix));

      Iterable<Entity> resByText = QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(issuesByTextCurProject, CurrentUserResidence.getResident()), "Issue", new SortByProperty(null, "updated", false));
      // Each list is permission-filtered and sorted on its own before they are joined, so
      // current-project hits stay ahead; anything already found by id is then removed.
      resByText = QueryOperations.exclude(QueryOperations.concat(resByText, QueryOperations.query(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(issuesByTextOtherProjects, CurrentUserResidence.getResident()), "Issue", new SortByProperty(null, "updated", false))), excepting);

      // The highlight words come from the raw tokens of the cell's range, not from the lowercased
      // prefix.
      final String[] searchWords = Word.toStrings(tokens, startToken, endToken);
      Iterable<SuggestItem> resByTextSuggest = Sequence.fromIterable(resByText).select(new ISelector<Entity, SuggestItem>() {
        public SuggestItem select(Entity it) {
          return getTextSearchSuggestion(it, searchWords, completionStart, completionEnd);
        }
      });

      return Sequence.fromIterable(resById).concat(Sequence.fromIterable(resByTextSuggest));
    }
    return resById;
  }

  private static Iterable<Entity> search(@Nullable Iterable<Entity> issues, String query) {
    // A null issues iterable is passed straight through; the condition matches issues whose
    // summary or description field contains the query text.
    return new TreeKeepingEntityIterable(issues, "Issue", new Or(new TextSearch(query, PredefinedField.SUMMARY.getPresentation()), new TextSearch(query, PredefinedField.DESCRIPTION.getPresentation())), ((QueryEngine) ServiceLocator.getBean("queryEngine")));
  }

  public static SuggestItem getSuggestion(Entity i, int completionStart, int completionEnd, String prefix) {
    int prefixLen = prefix.length();
    // matchStart is where the prefix first occurs in the lowercased id, or -1 when it does not
    // occur. For example, prefix "b-1" in id "ab-12" gives the range 1 to 4, and an empty prefix
    // gives 0 to 0.
    int matchStart = ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i).toLowerCase().indexOf(prefix);
    return getSuggestion(i, completionStart, completionEnd, matchStart, matchStart + prefixLen);
  }


  public static SuggestItem getSuggestion(Entity i, int completionStart, int completionEnd, int matchStart, int matchEnd) {
    // The summary is cut to at most 70 characters; StringUtils.substring returns null for a null
    // summary instead of throwing.
    return new Suggestion(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), StringUtils.substring((String) PrimitiveAssociationSemantics.get(i, "summary", String.class, null), 0, 70), completionStart, completionEnd, matchStart, matchEnd, SuggestionType.CATEGORY_VALUE);
  }

  public static SuggestItem getTextSearchSuggestion(Entity i, String[] searchWords, int completionStart, int completionEnd) {
    // Text hits carry no match range, only a highlighted description.
    return new Suggestion(((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), getTextSearchDescription(i, searchWords), completionStart, completionEnd, SuggestionType.CATEGORY_VALUE);
  }

  public static String getTextSearchDescription(Entity i, String[] searchWords) {
    // The summary and description snippets are each built by IssueFieldsDecorator with the
    // arguments 70 and 15, then joined with a single space.
    return IssueFieldsDecorator.getHightlighed((String) PrimitiveAssociationSemantics.get(i, "summary", String.class, null), searchWords, 70, 15) + " " + IssueFieldsDecorator.getHightlighed(PrimitiveAssociationSemantics.getBlobAsString(i, "description"), searchWords, 70, 15);
  }

  static String getLinkErrorText(Entity issue) {
    // Gives a message only for an existing issue that the user may not link; otherwise, including
    // for a null issue, it returns null.
    if (!(EntityOperations.equals(issue, null)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.LINK, issue))) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AnyIssueIdCell.You_do_not_have_permission_to_add_link_for_issue_{0}", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)});
    }
    return null;
  }
}
