/*
 * Offers linked-issue id completion when input ends where a linked issue id was expected. It calls
 * LinkedIssueIdCell's static getSuggestions with no token span and with the link type and
 * getOuward value from the cell's command type.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.parser.runtime.base.SuggestItem;

public class UnexpectedLinkedIssueIdEofCell extends UnexpectedEofCell {

    public UnexpectedLinkedIssueIdEofCell(int endOffset, Context ctx, CommandType type, BaseField category, String whatIsExpected, boolean isSuggest) {
        super(endOffset, ctx, type, category, whatIsExpected, isSuggest);
    }

    /**
     * Only the context is replaced. The type and category arguments are not stored.
     */
    public void initSuggestParams(Context ctx, CommandType type, BaseField category) {
        this.ctx = ctx;
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int caretPosition, boolean suggestCompaund) {
        // Suggestions are produced only when the cell's suggest flag or the compound request is
        // set.
        if (suggest || suggestCompaund) {
            // Null tokens and zero indexes stand for the missing span at end of input. The link
            // type and getOuward value still come from the constructor's command type.
            return LinkedIssueIdCell.getSuggestions(null, 0, 0, ctx, getStartOffset(caretPosition), getEndOffset(caretPosition), getMatch(caretPosition), Suggestion.OPTIONS_LIMIT, getText(startToken, caretPosition), commandType.getIssueLinkType(), commandType.getOuward());
        }
        return SuggestItem.EMPTY;
    }
}
