/*
 * Offers completion for a linked-issue id that appeared where the parser did not expect it. It
 * hands its token span, context and caret data to LinkedIssueIdCell's static getSuggestions. It
 * also passes the link type and getOuward value from its command type, so candidates depend on the
 * link being edited.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;

public class UnexpectedLinkedIssueIdCell extends UnexpectedCell {


    public UnexpectedLinkedIssueIdCell(List<Word> tokens, int tokenNum, Context ctx, CommandType type, BaseField category, String description, boolean isSuggest) {
        super(tokens, tokenNum, ctx, type, category, description, isSuggest);
    }

    /**
     * Only the context is replaced. The command type used for the link type and getOuward value
     * stays the one given to the constructor.
     */
    public void initSuggestParams(Context ctx, CommandType type, BaseField category) {
        this.ctx = ctx;
    }

    @Override
    public Iterable<SuggestItem> getSuggestions(int caretPosition, boolean suggestCompaund) {
        // The suggestion list is empty unless the cell's suggest flag or the compound request is
        // true.
        if (suggest || suggestCompaund) {
            // Besides the span and caret data, the last two arguments come from commandType. This
            // ties the suggestions to that command's issue link type and getOuward value.
            return LinkedIssueIdCell.getSuggestions(tokens, startToken, endToken, ctx, getStartOffset(caretPosition), getEndOffset(caretPosition), getMatch(caretPosition), Suggestion.OPTIONS_LIMIT, getText(startToken, caretPosition), commandType.getIssueLinkType(), commandType.getOuward());
        }
        return SuggestItem.EMPTY;
    }
}
