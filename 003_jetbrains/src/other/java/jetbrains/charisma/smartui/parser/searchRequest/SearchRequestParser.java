/*
 * Parses the tokens from firstToken to lastToken with a state machine, one token() call per step,
 * then eof() reports any construct the input left unfinished. Keyword and category names are
 * matched by tryKeyWord, which walks several prefix trees from prefixGarden in step across
 * consecutive tokens and keeps the longest match that has a value. Found text, keywords,
 * categories and errors go to the listener as they are recognised. The final state and the
 * recorded lastPosition drive collectSuggestions, so parseTokens must run before suggestions are
 * collected.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.NodeType;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

import org.apache.commons.lang.ObjectUtils;

// State machine parser for a search request: reports found nodes and errors for invalid nodes to the listener.
// Parses the given subset of words (from firstToken to lastToken).
public class SearchRequestParser {
    /**
     * A token equal to this switches the parser to wait for one full-text search term.
     */
    public static final String GENERIC_SEARCH_MODIFIER = "!";
    /**
     * Separates several values given for the same category.
     */
    public static final String COMMA = ",";
    public static String NOT_MODIFIER = "-";

    /**
     * Names what kind of token the parser expects next; token(), eof() and collectSuggestions all
     * switch on it.
     */
    public enum State {
        BASE,

        WAIT_GENERIC_TEXT,

        WAIT_SPACE_AFTER_CATEGORY_NAME,
        WAIT_KEYWORD_IN_CATEGORY,
        WAIT_SORT_KEYWORD,
        WAIT_KEYWORD_IN_CATEGORY_TAIL,
        WAIT_OPTIONAL_SPACE_AFTER_COMMA_IN_CATEGORY,
    }

    /**
     * Prefix trees by tree key; every key passed to tryKeyWord or collectSuggestionsByMask is
     * looked up here.
     */
    private Map<String, PrefixIterable> prefixGarden;
    public List<Word> tokens;
    public List<ParseTreeNode> nodes;
    /**
     * Filters values matched inside a category and, through filterPredicate and
     * nonCategoryPredicate, values matched elsewhere; nonCategoryPredicate treats null as
     * accepting everything.
     */
    public IPredicate predicate;

    private IPredicate<Object> filterPredicate;
    private IPredicate<Object> nonCategoryPredicate;
    private SearchRequestParserListener listener;

    /**
     * Context shared between states: the open category, the comma before the current value, the
     * pending '!' node and the value of the last keyword match.
     */
    public CategoryNode curCategoryNode;
    public TextNode curCommaNode;
    public TextNode curGenSearchModifierNode;
    public Suggestable curValue;

    /**
     * Index of the token being parsed; currentEndToken is the last token of the latest keyword
     * match, or -1 when that match failed.
     */
    public int currentToken;
    public int currentEndToken = -1;

    public int firstToken;
    public int lastToken;
    /**
     * Set by the first keyword match that reaches lastToken; later matches do not replace it.
     */
    private LastPosition lastPosition;

    private State state;

    public SearchRequestParser(Map<String, PrefixIterable> prefixGarden, List<ParseTreeNode> nodes,
                               List<Word> words, int first, int last, IPredicate predicate, SearchRequestParserListener listener) {
        this.prefixGarden = prefixGarden;
        this.tokens = words;
        this.nodes = nodes;
        this.firstToken = first;
        this.lastToken = last;
        this.predicate = predicate;
        // Used for category names: a BaseFieldNode is accepted only if its alias is a filter, any
        // other value goes to predicate.
        this.filterPredicate = new IPredicate<Object>() {
            public boolean matches(Object it) {
                if (it instanceof BaseFieldNode) {
                    BaseFieldNode creator = (BaseFieldNode) it;
                    return creator.getCategoryAlias().isFilter();
                }
                return SearchRequestParser.this.predicate.matches(it);
            }
        };
        // Used for plain keywords: rejects every BaseFieldNode so category names are never taken
        // as keywords here.
        this.nonCategoryPredicate = new IPredicate<Object>() {
            public boolean matches(Object it) {
                return !(it instanceof BaseFieldNode) && (predicate == null || SearchRequestParser.this.predicate.matches(it));
            }
        };
        this.listener = listener;
        this.state = State.BASE;
    }

    /**
     * Each token() call either advances currentToken or moves to a state that does, so the loop
     * ends; a token may be looked at twice when a state hands it back to BASE unconsumed.
     */
    public void parseTokens() {
        currentToken = firstToken;
        while (currentToken <= lastToken) {
            token();
        }
        eof();
    }


    /**
     * On success curValue holds the category's value, which token() casts to BaseFieldNode.
     */
    private boolean tryCategory() {
        currentEndToken = tryKeyWord(KeyWordBundle.CATEGORY_TREES, filterPredicate, true);
        return currentEndToken != -1;
    }

    private boolean tryAnyKeyWord() {
        currentEndToken = tryKeyWord(Sequence.fromIterable(KeyWordBundle.CATEGORY_TREES).concat(Sequence.fromIterable(KeyWordBundle.FILTER_TREES)), nonCategoryPredicate, true);
        return currentEndToken != -1;
    }

    private boolean tryCurrentCategoryKeyWord(IPredicate predicate) {
        currentEndToken = tryKeyWord(curCategoryNode.getCategory().getTreeKeys(), predicate, false);
        return currentEndToken != -1;
    }

    /**
     * Starts one prefix iterator per tree and feeds them the lowercased tokens one at a time from
     * currentToken, dropping trees that cannot take the next token. After each token, the first
     * remaining tree with a value accepted by predicate makes that token index the match end and
     * sets curValue, so the longest match wins. Example: if a tree has values for both "fix" and
     * "fix for", the tokens "fix", " ", "for" give currentToken + 2. Returns -1 when no prefix had
     * a value.
     */
    private int tryKeyWord(Iterable<String> treeKeys, IPredicate predicate, boolean suggestGenericText) {
        curValue = null;
        int maxFoundEndWithValue = -1;

        int currentTokenIndex = currentToken;
        Map<String, PrefixIterator<Suggestable>> currentIterators = MapSequence.fromMap(new HashMap<String, PrefixIterator<Suggestable>>());
        for (String treeKey : Sequence.fromIterable(treeKeys)) {
            MapSequence.fromMap(currentIterators).put(treeKey, MapSequence.fromMap(prefixGarden).get(treeKey).prefixIterator());
        }

        do {
            // Matching uses the lowercase form, so token case does not affect which tree entries
            // are found.
            String currentTokenWord = ListSequence.fromList(tokens).getElement(currentTokenIndex).getWord().toLowerCase();
            for (Iterator<String> i = SetSequence.fromSet(MapSequence.fromMap(currentIterators).keySet()).iterator(); i.hasNext(); ) {
                String treeKey = i.next();
                PrefixIterator<Suggestable> iterator = MapSequence.fromMap(currentIterators).get(treeKey);
                if (!iterator.move(new CharSequenceIterable(currentTokenWord))) {
                    i.remove();
                }
            }
            if (MapSequence.fromMap(currentIterators).isNotEmpty()) {
                for (IMapping<String, PrefixIterator<Suggestable>> pair : MapSequence.fromMap(currentIterators)) {
                    Suggestable value = (Suggestable) Sequence.fromIterable(pair.value().getValues(predicate)).first();
                    // The strict comparison keeps the first tree's value when several trees have
                    // one at the same length.
                    if (value != null && currentTokenIndex > maxFoundEndWithValue) {
                        maxFoundEndWithValue = currentTokenIndex;
                        curValue = value;
                    }

                    // A match still alive at the end of the range is where completion applies; the
                    // text from currentToken to the last token is stored for suggestions.
                    if (currentTokenIndex >= lastToken) {
                        foundLastPosition(new LastNode(prefixGarden, treeKeys, Word.toString(tokens, currentToken, ListSequence.fromList(tokens).count() - 1), predicate, currentToken, suggestGenericText));
                    }
                }
                // The index only advances while some tree is alive; otherwise the loop condition
                // ends the search.
                currentTokenIndex++;
            }
        } while (MapSequence.fromMap(currentIterators).isNotEmpty() && currentTokenIndex <= lastToken);

        return maxFoundEndWithValue;
    }

    public String getCurrent() {
        return ListSequence.fromList(tokens).getElement(currentToken).getWord();
    }

    private void foundCategory() {
        if (listener != null) {
            listener.categoryFound(curCategoryNode);
        }
    }

    /**
     * The node spans currentToken to currentEndToken and carries the comma and category context
     * current at the call.
     */
    private void foundKeyWord(int keyWordStart) {
        if (listener != null) {
            int startOffset = ListSequence.fromList(tokens).getElement(currentToken).getStartOffset();
            int endOffset = ListSequence.fromList(tokens).getElement(currentEndToken).getEndOffset();
            listener.keywordFound(curCategoryNode, curCommaNode, new KeyWordProviderNodeFactory<>(curValue, nodes, startOffset, endOffset, Word.toString(tokens, keyWordStart, currentEndToken)));
        }
    }

    /**
     * curValue comes from a match filtered by SORT_PREDICATE, which only accepts BaseFieldNode, so
     * the cast holds.
     */
    private void foundSortKeyWord(int keyWordStart) {
        if (listener != null) {
            BaseFieldNode curCategory = (BaseFieldNode) curValue;
            listener.sortKeywordFound(curCategoryNode, curCommaNode, createCategoryNode(curCategory, keyWordStart, currentEndToken));
        }
    }

    public CategoryNode createCategoryNode(BaseFieldNode curCategory, int start, int end) {
        int startOffset = ListSequence.fromList(tokens).getElement(start).getStartOffset();
        int endOffset = ListSequence.fromList(tokens).getElement(end).getEndOffset();
        return new CategoryNode(curCategory.getCategory(), nodes, startOffset, endOffset, Word.toString(tokens, start, end));
    }

    private void foundText() {
        if (listener != null) {
            int startOffset = ListSequence.fromList(tokens).getElement(currentToken).getStartOffset();
            int endOffset = ListSequence.fromList(tokens).getElement(currentToken).getEndOffset();
            listener.textFound(curGenSearchModifierNode, new TextNode(NodeType.TEXT, ListSequence.fromList(tokens).getElement(currentToken).getWord(), nodes, startOffset, endOffset));
        }
    }

    /**
     * Keeps only the first position so the earliest match that reached the end decides
     * suggestions.
     */
    private void foundLastPosition(LastPosition lastPosition) {
        if (this.lastPosition == null) {
            this.lastPosition = lastPosition;
        }
    }

    private void categoryNotFoundError() {
        if (listener != null) {
            Word token = ListSequence.fromList(tokens).getElement(currentToken);
            int startOffset = ListSequence.fromList(tokens).getElement(currentToken).getStartOffset();
            int endOffset = ListSequence.fromList(tokens).getElement(currentToken).getEndOffset();
            listener.errorFound(new CategoryNotFoundError(curCategoryNode, curCommaNode, new TextNode(NodeType.TEXT, token.getWord(), nodes, startOffset, endOffset)));
        }
    }

    /**
     * When parsing ran past the last token, the error is placed just after it: a last token ending
     * at offset 10 gives the range 10 to 11.
     */
    public void genericTextExpectedError() {
        if (listener != null) {
            int start;
            int end;
            if (currentToken < ListSequence.fromList(tokens).count()) {
                Word token = ListSequence.fromList(tokens).getElement(currentToken);
                start = token.getStartOffset();
                end = token.getEndOffset();
            } else {
                Word token = ListSequence.fromList(tokens).getElement(currentToken - 1);
                start = token.getEndOffset();
                end = start + 1;
            }
            listener.errorFound(new ParseError("After symbol '!' text to find by full-text search is expected", start, end));
        }
    }

    /**
     * Same placement as genericTextExpectedError; the message quotes the category text and its
     * presentation.
     */
    public void categoryExpectedError() {
        if (listener != null) {
            int start;
            int end;
            if (currentToken < ListSequence.fromList(tokens).count()) {
                Word token = ListSequence.fromList(tokens).getElement(currentToken);
                start = token.getStartOffset();
                end = token.getEndOffset();
            } else {
                Word token = ListSequence.fromList(tokens).getElement(currentToken - 1);
                start = token.getEndOffset();
                end = start + 1;
            }
            StringBuilder builder = new StringBuilder();
            builder.append("After '");
            curCategoryNode.append(builder);
            builder.append("' name of ");
            builder.append(curCategoryNode.getCategory().getPresentation());
            builder.append(" to find is expected");

            listener.errorFound(new ParseError(builder.toString(), start, end));
        }
    }

    /**
     * Adds nothing when no keyword match reached lastToken.
     */
    public void collectSuggestionsByCurrentNode(List<Suggestion> suggestions, int max) {
        if (lastPosition != null) {
            lastPosition.collectSuggestionsByCurrentNode(tokens, suggestions, max);
        }
    }

    public void collectSuggestionsByCategory(List<Suggestion> suggestions, int max, IPredicate predicate) {
        Iterable<String> treeKeys = curCategoryNode.getCategory().getTreeKeys();
        collectSuggestionsByMask(suggestions, max, treeKeys, predicate);
    }

    /**
     * Suggestions are inserted at the end of the last token as an empty range. alreadyAdded
     * removes duplicates across trees, and taking max plus the count already added fetches extra
     * values so duplicates skipped by addSuggestion do not lower the yield.
     */
    private void collectSuggestionsByMask(List<Suggestion> suggestions, int max, Iterable<String> treeKeys, IPredicate predicate) {
        int completionStart = ListSequence.fromList(tokens).getElement(lastToken).getEndOffset();
        int completionEnd = completionStart;

        Set<Suggestable> alreadyAdded = SetSequence.fromSet(new HashSet<Suggestable>());
        for (String treeKey : Sequence.fromIterable(treeKeys)) {
            PrefixIterable tree = MapSequence.fromMap(prefixGarden).get(treeKey);

            PrefixIterator iterator = tree.prefixIterator();

            for (Object value : Sequence.fromIterable(iterator.getDescendantValues(predicate)).take(max + SetSequence.fromSet(alreadyAdded).count())) {
                if (LastNode.addSuggestion(suggestions, value, "", completionStart, completionEnd, alreadyAdded)) {
                    // one more node is getting added
                    if (--max <= 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the token at currentToken according to state, advancing currentToken and setting the
     * next state.
     */
    public void token() {
        switch (state) {
            case BASE:
                if (ObjectUtils.equals(getCurrent(), GENERIC_SEARCH_MODIFIER)) {
                    int startOffset = ListSequence.fromList(tokens).getElement(currentToken).getStartOffset();
                    int endOffset = ListSequence.fromList(tokens).getElement(currentToken).getEndOffset();
                    curGenSearchModifierNode = new TextNode(NodeType.TEXT_SEARCH_MODIFIER, getCurrent(), nodes, startOffset, endOffset);
                    currentToken = currentToken + 1;
                    state = SearchRequestParser.State.WAIT_GENERIC_TEXT;
                    break;
                }
                // Category names are tried before plain keywords, so a name found in both sets of
                // trees opens a category.
                if (tryCategory()) {
                    curCategoryNode = createCategoryNode((BaseFieldNode) curValue, currentToken, currentEndToken);
                    foundCategory();
                    currentToken = currentEndToken + 1;
                    state = SearchRequestParser.State.WAIT_SPACE_AFTER_CATEGORY_NAME;
                    break;
                }
                if (tryAnyKeyWord()) {
                    foundKeyWord(currentToken);
                    currentToken = currentEndToken + 1;
                    state = SearchRequestParser.State.BASE;
                    break;
                }
                // An unmatched token other than a space is reported as free text; spaces are
                // skipped silently.
                if (!(ObjectUtils.equals(getCurrent(), " "))) {
                    foundText();
                    currentToken = currentToken + 1;
                    break;
                }
                currentToken = currentToken + 1;
                break;

            case WAIT_GENERIC_TEXT:
                // Spaces after '!' are skipped; the next other token is taken as search text
                // whatever it is, and the modifier is then cleared.
                if (ObjectUtils.equals(getCurrent(), " ")) {
                    currentToken = currentToken + 1;
                    break;
                }
                foundText();
                curGenSearchModifierNode = null;
                currentToken = currentToken + 1;
                state = SearchRequestParser.State.BASE;
                break;

            case WAIT_SPACE_AFTER_CATEGORY_NAME:
                // A category name must be followed by a space; for SORT_BY the values are then
                // matched as sort keywords.
                if (ObjectUtils.equals(getCurrent(), " ") && curCategoryNode.getCategory() != PredefinedField.SORT_BY) {
                    currentToken = currentToken + 1;
                    state = SearchRequestParser.State.WAIT_KEYWORD_IN_CATEGORY;
                    break;
                } else if (ObjectUtils.equals(getCurrent(), " ") && curCategoryNode.getCategory() == PredefinedField.SORT_BY) {
                    currentToken = currentToken + 1;
                    state = SearchRequestParser.State.WAIT_SORT_KEYWORD;
                    break;
                }
                // Anything else after a category name is an error: the category is dropped and the
                // token consumed.
                categoryNotFoundError();
                curCategoryNode = null;
                currentToken = currentToken + 1;
                state = SearchRequestParser.State.BASE;
                break;

            case WAIT_KEYWORD_IN_CATEGORY:
                // Values are matched only against the open category's trees.
                if (tryCurrentCategoryKeyWord(predicate)) {
                    foundKeyWord(currentToken);
                    curCommaNode = null;
                    currentToken = currentEndToken + 1;
                    state = SearchRequestParser.State.WAIT_KEYWORD_IN_CATEGORY_TAIL;
                    break;
                }
                categoryNotFoundError();
                curCategoryNode = null;
                curCommaNode = null;
                currentToken = currentToken + 1;
                state = SearchRequestParser.State.BASE;
                break;

            case WAIT_SORT_KEYWORD:
                if (tryCurrentCategoryKeyWord(SORT_PREDICATE)) {
                    foundSortKeyWord(currentToken);
                    curCommaNode = null;
                    currentToken = currentEndToken + 1;
                    state = SearchRequestParser.State.WAIT_KEYWORD_IN_CATEGORY_TAIL;
                    break;
                }
                categoryNotFoundError();
                curCategoryNode = null;
                curCommaNode = null;
                currentToken = currentToken + 1;
                state = SearchRequestParser.State.BASE;
                break;

            // After a value, a comma continues the list; any other non-space token closes the
            // category without consuming it, so BASE handles it next.
            case WAIT_KEYWORD_IN_CATEGORY_TAIL:
                if (ObjectUtils.equals(getCurrent(), " ")) {
                    currentToken = currentToken + 1;
                    break;
                }
                if (ObjectUtils.equals(getCurrent(), COMMA)) {
                    int startOffset = ListSequence.fromList(tokens).getElement(currentToken).getStartOffset();
                    int endOffset = ListSequence.fromList(tokens).getElement(currentToken).getEndOffset();
                    curCommaNode = new TextNode(NodeType.COMMA, getCurrent(), nodes, startOffset, endOffset);
                    currentToken = currentToken + 1;
                    state = SearchRequestParser.State.WAIT_OPTIONAL_SPACE_AFTER_COMMA_IN_CATEGORY;
                    break;
                }
                curCategoryNode = null;
                state = SearchRequestParser.State.BASE;
                break;

            case WAIT_OPTIONAL_SPACE_AFTER_COMMA_IN_CATEGORY:
                // The space after a comma is optional: a non-space token is handed unconsumed to
                // the matching keyword state.
                if (ObjectUtils.equals(getCurrent(), " ")) {
                    currentToken = currentToken + 1;
                    break;
                } else if (curCategoryNode.getCategory() != PredefinedField.SORT_BY) {
                    state = SearchRequestParser.State.WAIT_KEYWORD_IN_CATEGORY;
                    break;
                } else if (curCategoryNode.getCategory() == PredefinedField.SORT_BY) {
                    state = SearchRequestParser.State.WAIT_SORT_KEYWORD;
                    break;
                }
                break;
        }
    }

    /**
     * Only states still waiting for required content report an error; input ending in BASE, after
     * a value, or right after a comma gives none.
     */
    public void eof() {
        switch (state) {
            case WAIT_GENERIC_TEXT:
                genericTextExpectedError();
                break;
            case WAIT_SPACE_AFTER_CATEGORY_NAME:
                categoryExpectedError();
                break;
            case WAIT_KEYWORD_IN_CATEGORY:
                categoryExpectedError();
                break;

            case WAIT_SORT_KEYWORD:
                categoryExpectedError();
                break;
        }
    }

    /**
     * Picks the suggestion source from the state parsing ended in; WAIT_GENERIC_TEXT yields no
     * suggestions.
     */
    public void collectSuggestions(List<Suggestion> suggestions, int max) {
        switch (state) {
            case BASE:
                collectSuggestionsByCurrentNode(suggestions, max);
                break;

            case WAIT_SPACE_AFTER_CATEGORY_NAME:
                collectSuggestionsByCurrentNode(suggestions, max);
                break;

            case WAIT_KEYWORD_IN_CATEGORY:
                collectSuggestionsByCategory(suggestions, max, predicate);
                break;

            case WAIT_SORT_KEYWORD:
                collectSuggestionsByCategory(suggestions, max, SORT_PREDICATE);
                break;

            case WAIT_KEYWORD_IN_CATEGORY_TAIL:
                collectSuggestionsByCurrentNode(suggestions, max);
                break;

            case WAIT_OPTIONAL_SPACE_AFTER_COMMA_IN_CATEGORY:
                if (curCategoryNode.getCategory() != PredefinedField.SORT_BY) {
                    collectSuggestionsByCategory(suggestions, max, predicate);
                } else if (curCategoryNode.getCategory() == PredefinedField.SORT_BY) {
                    collectSuggestionsByCategory(suggestions, max, SORT_PREDICATE);
                }
                break;
        }
    }

    public boolean isInState(SearchRequestParser.State state) {
        return this.state == (state);
    }


    public State _state() {
        return state;
    }

    /**
     * Accepts only BaseFieldNode values whose alias is a sort alias; every other object is
     * rejected.
     */
    public static IPredicate<Object> SORT_PREDICATE = new IPredicate<Object>() {
        @Override
        public boolean matches(Object object) {
            boolean matches = false;
            if (object instanceof BaseFieldNode) {
                BaseFieldNode creator = (BaseFieldNode) object;
                matches = creator.getCategoryAlias().isSort();
            }
            return matches;
        }
    };
}
