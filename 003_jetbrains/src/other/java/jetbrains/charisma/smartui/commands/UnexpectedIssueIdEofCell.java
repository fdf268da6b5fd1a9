/*
 * Offers issue-id completion when the input ends before an expected issue id. The work is
 * delegated to AnyIssueIdCell's static getSuggestions, in the same way as the token-based
 * unexpected cell. SuggestItem.EMPTY is returned when suggesting is off.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.parser.runtime.base.SuggestItem;

public class UnexpectedIssueIdEofCell extends UnexpectedEofCell {

    public UnexpectedIssueIdEofCell(int endOffset, Context ctx, CommandType type, BaseField category, String whatIsExpected, boolean isSuggest) {
        super(endOffset, ctx, type, category, whatIsExpected, isSuggest);
    }

    /**
     * Only the context is replaced. The type and category arguments are not kept.
     */
    public void initSuggestParams(Context ctx, CommandType type, BaseField category) {
        this.ctx = ctx;
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int caretPosition, boolean suggestCompaund) {
        // Suggestions are produced only if the cell's suggest flag or the compound request is
        // true.
        if (suggest || suggestCompaund) {
            // At end of input there is no token span, so null tokens and zero start and end
            // indexes are passed. The offsets, match and typed text come from the caret position
            // instead.
            return AnyIssueIdCell.getSuggestions(null, 0, 0, this.ctx, getStartOffset(caretPosition), getEndOffset(caretPosition), getMatch(caretPosition), Suggestion.OPTIONS_LIMIT, getText(startToken, caretPosition));
        }
        return SuggestItem.EMPTY;
    }
}
