/*
 * A cell for an issue id typed into a link command, checked against the issues the context offers
 * for one link prototype and direction. Its issue comes from the filter field. The cell is in
 * error when that issue is not among those linked issues, is null, or is not accessible for the
 * LINK operation. Suggestions draw on the same linked issues: first id matches, then full-text
 * matches that id matching did not already find.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LinkedIssueIdCell extends AbstractTokensCell implements IIssueIdCell {
  private IFieldValue<Entity> filterField;
  private Entity linkPrototype;
  private boolean outward;

  public LinkedIssueIdCell(int startToken, int endToken, IFieldValue<Entity> filterField, Entity linkPrototype, boolean outward) {
    // The base class gets only the token range; the last two constructor arguments are null.
    super(startToken, endToken, null, null);
    this.filterField = filterField;
    this.linkPrototype = linkPrototype;
    this.outward = outward;
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    // Passes the cell's token range, the completion offsets and match at pos, and the text from
    // the cell start up to pos as the prefix.
    return getSuggestions(getTokens(), startToken, stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), 15, getText(startToken, pos), linkPrototype, outward);
  }

  @Override
  public String getDebugDescription() {
    return "issueId:" + super.getCellText() + (isError() ? "(bad)" : "");
  }

  @Override
  public Entity getIssue() {
    return filterField.getFieldValue();
  }

  @Override
  public boolean isError() {
    // The null test comes before isAccessible, and || stops at the first true term, so
    // isAccessible never receives a null issue.
    return !QueryOperations.contains(getContext().getLinkedIssues(linkPrototype, outward), getIssue()) || EntityOperations.equals(getIssue(), null) || !((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).isAccessible(OperationImpl.LINK.get(), getIssue());
  }

  public String getText() {
    // When AnyIssueIdCell reports a link error for the issue, that message is shown in place of
    // the cell's own text.
    String res = AnyIssueIdCell.getLinkErrorText(getIssue());
    return res == null ? super.getText() : res;
  }

  public static Iterable<SuggestItem> getSuggestions(List<Word> tokens, int startToken, int endToken, Context ctx, final int completionStart, final int completionEnd, final int match, final int max, String prefix, Entity linkPrototype, boolean outward) {

    Iterable<Entity> linkedIssues = ctx.getLinkedIssues(linkPrototype, outward);
    // Matching ignores case because the prefix and every id are lower-cased.
    final String lowerCasePrefix = prefix.toLowerCase();
    // Ids match on a substring, not only a prefix. For example, the prefix "12" matches "abc-123"
    // because indexOf returns 4.
    Iterable<Entity> searchById = Sequence.fromIterable(linkedIssues).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it).toLowerCase().indexOf(lowerCasePrefix) != -1;
      }
    });

    Iterable<SuggestItem> res = Sequence.fromIterable(searchById).select(new ISelector<Entity, SuggestItem>() {
      public SuggestItem select(Entity it) {
        return AnyIssueIdCell.getSuggestion(it, completionStart, completionEnd, lowerCasePrefix);
      }
    });
    // Text-search hits that were already found by id are excluded, so no issue is suggested twice.
    // Text hits are built from the cell's token strings rather than from the prefix.
    res = Sequence.fromIterable(res).union(Sequence.fromIterable(QueryOperations.exclude(TextIndexOperations.search(linkedIssues, "Issue", lowerCasePrefix), searchById)).select(new ISelector<Entity, SuggestItem>() {
      public SuggestItem select(Entity it) {
        return AnyIssueIdCell.getTextSearchSuggestion(it, Word.toStrings(tokens, startToken, endToken), completionStart, completionEnd);
      }
    }));

    return res;
  }
}
