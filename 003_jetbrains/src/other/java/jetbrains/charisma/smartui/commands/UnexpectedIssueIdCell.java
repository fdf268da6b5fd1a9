/*
 * Offers completion for an issue-id token that the command parser found where it did not expect
 * one. Suggestions are built by AnyIssueIdCell's static getSuggestions from the cell's token span,
 * context and caret-derived offsets and match. SuggestItem.EMPTY is returned when suggesting is
 * off.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;

public class UnexpectedIssueIdCell extends UnexpectedCell {

    public UnexpectedIssueIdCell(List<Word> tokens, int tokenNum, Context ctx, CommandType type, BaseField category, String description, boolean isSuggest) {
        super(tokens, tokenNum, ctx, type, category, description, isSuggest);
    }

    /**
     * Only the context is replaced here. The type and category arguments are not stored, so the
     * command type and category set by the constructor stay as they were.
     */
    public void initSuggestParams(Context ctx, CommandType type, BaseField category) {
        this.ctx = ctx;
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int caretPosition, boolean suggestCompaund) {
        // Suggestions are produced when either this cell's own suggest flag or the caller's
        // compound request is set. If both are false, the result is the shared empty list.
        if (suggest || suggestCompaund) {
            // The prefix passed as the last argument runs from the cell's start token to the
            // caret, so candidates narrow as the user types further.
            return AnyIssueIdCell.getSuggestions(tokens, this.startToken, this.endToken, this.ctx, getStartOffset(caretPosition), getEndOffset(caretPosition), getMatch(caretPosition), Suggestion.OPTIONS_LIMIT, getText(startToken, caretPosition));
        }
        return SuggestItem.EMPTY;
    }
}
