/*
 * Splits a tokenized search request into free text, category names and keywords, and reports each
 * to an optional listener. parseTokens walks the inclusive range firstToken..lastToken and calls
 * token(), a state machine that moves currentToken; eof() then reports states still waiting for
 * input. Keyword matching advances one prefix-tree iterator per tree key in prefixGarden, token by
 * token, and keeps the longest match that has an accepted value. The first match that reaches
 * lastToken is kept as the last position, and collectSuggestions uses it or the current category's
 * trees depending on the final state, so it belongs after parseTokens.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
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
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SearchRequestParser {
  /**
   * Prefix trees by tree key; every key searched or suggested from is looked up here.
   */
  private Map<String, PrefixIterable> prefixGarden;
  /**
   * Tree keys for keywords that may appear on their own, without a category name before them.
   */
  private Iterable<String> aloneFilterTrees;
  public List<Word> tokens;
  public List<ParseTreeNode> nodes;
  /**
   * Filters values matched inside a category and alone keywords; filterPredicate also uses it for
   * values that are not field nodes.
   */
  public IPredicate predicate;
  /**
   * Accepts field nodes whose alias is a filter, except the HAS field, and leaves any other value
   * to predicate.
   */
  private IPredicate<Object> filterPredicate;
  /**
   * Rejects field values without an alone field; otherwise uses predicate, or accepts everything
   * when none was given.
   */
  private IPredicate<Object> aloneValuePredicate;
  private SearchRequestParserListener listener;

  public static final String GENERIC_SEARCH_MODIFIER = "!";
  public static final String COMMA = ",";
  public static final String NOT_MODIFIER = "-";

  /**
   * Category being filled; stays set through its keywords and commas until the category ends or
   * fails.
   */
  public FieldNode curCategoryNode;
  public TextNode curCommaNode;
  public TextNode curGenSearchModifierNode;
  /**
   * Value of the longest match from the latest tryKeyWord call, or null when nothing matched.
   */
  public Suggestable curValue;

  /**
   * Index of the token being parsed; token() moves it forward.
   */
  public int currentToken;
  /**
   * Index of the last token of the latest keyword match, or -1 when it failed.
   */
  public int currentEndToken = -1;
  public int firstToken;
  public int lastToken;

  /**
   * First last position recorded; later ones are ignored.
   */
  private LastPosition lastPosition;

  /**
   * Accepts only field nodes whose alias marks a sort field; used after a SORT_BY category.
   */
  public static final IPredicate<Object> SORT_PREDICATE = new IPredicate<Object>() {
    public boolean matches(Object value) {
      boolean matches = false;
      if (value instanceof BaseFieldNode) {
        BaseFieldNode creator = (BaseFieldNode) value;
        matches = creator.getFieldAlias().isSort();
      }
      return matches;
    }
  };

  public SearchRequestParser(Map<String, PrefixIterable> prefixGarden,
                             Iterable<String> aloneFilterTrees, List<ParseTreeNode> nodes,
                             List<Word> words, int first, int last, IPredicate predicate,
                             SearchRequestParserListener listener) {
    this.prefixGarden = prefixGarden;
    this.aloneFilterTrees = aloneFilterTrees;
    this.tokens = words;
    this.nodes = nodes;
    this.firstToken = first;
    this.lastToken = last;
    this.predicate = predicate;
    this.filterPredicate = new IPredicate<Object>() {
      public boolean matches(Object value) {
        boolean matches;
        if (value instanceof BaseFieldNode) {
          BaseFieldNode fieldNode = (BaseFieldNode) value;
          matches = !nullSafeEquals(fieldNode.getField(), PredefinedField.HAS) && fieldNode.getFieldAlias().isFilter();
        } else {
          matches = SearchRequestParser.this.predicate.matches(value);
        }
        return matches;
      }
    };
    this.aloneValuePredicate = new IPredicate<Object>() {
      public boolean matches(Object value) {
        IFieldValue filterField = asInstanceOf(value, IFieldValue.class);
        if (filterField != null) {
          if (filterField.getAloneField() == null) {
            // filter value without an alone field
            return false;
          }
        }
        return predicate == null || SearchRequestParser.this.predicate.matches(value);
      }
    };
    this.listener = listener;
    this.state = State.BASE;
  }

  /**
   * BASE reads text, "!", categories and alone keywords; the others track progress inside a "!"
   * modifier or a category's comma-separated list.
   */
  public enum State {BASE, WAIT_GENERIC_TEXT, WAIT_SPACE_AFTER_CATEGORY_NAME, WAIT_KEYWORD_IN_CATEGORY, WAIT_SORT_KEYWORD, WAIT_KEYWORD_IN_CATEGORY_TAIL, WAIT_OPTIONAL_SPACE_AFTER_COMMA_IN_CATEGORY}

  private State state;

  /**
   * Each token() call consumes at least one token or only switches state, so the same token is
   * read again in the new state.
   */
  public void parseTokens() {
    currentToken = firstToken;
    while (currentToken <= lastToken) {
      token();
    }
    eof();
  }

  private boolean tryCategory() {
    // Category names are searched in the category trees, and a last position found here also
    // offers generic text.
    currentEndToken = tryKeyWord(PrefixTrees.CATEGORY_TREES, filterPredicate, true);
    return currentEndToken != -1;
  }

  private boolean tryAloneKeyWord() {
    currentEndToken = tryKeyWord(aloneFilterTrees, aloneValuePredicate, true);
    return currentEndToken != -1;
  }

  private boolean tryCurrentCategoryKeyWord(IPredicate predicate) {
    // Searches only the trees of the current category's field, without generic text suggestions.
    currentEndToken = tryKeyWord(curCategoryNode.getField().getTreeKeys(), predicate, false);
    return currentEndToken != -1;
  }

  /**
   * Returns the index of the last token of the longest accepted match, or -1. For tokens "fix", "
   * ", "for" at 3..5 where both "fix" and "fix for" carry values, the match is 3 after the first
   * token, and the value at 5 replaces it, so 5 is returned.
   */
  private int tryKeyWord(Iterable<String> treeKeys, IPredicate predicate, final boolean suggestGenericText) {
    // Cleared so that a failed search leaves no stale value behind.
    curValue = null;
    int maxFoundEndWithValue = -1;
    int currentTokenIndex = currentToken;

    Map<String, PrefixIterator<Suggestable>> currentIterators = MapSequence.fromMap(new HashMap<String, PrefixIterator<Suggestable>>());

    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      // One fresh iterator per tree, so every tree is advanced in parallel through the same
      // tokens.
      MapSequence.fromMap(currentIterators).put(treeKey, MapSequence.fromMap(prefixGarden).get(treeKey).prefixIterator());
    }

    do {
      String currentTokenWord = tokens.get(currentTokenIndex).getWord().toLowerCase();

      Iterator<String> i = SetSequence.<String>fromSet(MapSequence.fromMap(currentIterators).keySet()).iterator();
      while (i.hasNext()) {
        String treeKey = i.next();
        PrefixIterator<Suggestable> iterator = MapSequence.<String, PrefixIterator<Suggestable>>fromMap(currentIterators).get(treeKey);
        // Consumes the token's characters; a tree that cannot continue the prefix is dropped.
        if (!iterator.move(new CharSequenceIterable(currentTokenWord))) {
          i.remove();
        }
      }

      if (MapSequence.fromMap(currentIterators).isNotEmpty()) {

        for (IMapping<String, PrefixIterator<Suggestable>> pair : MapSequence.<String, PrefixIterator<Suggestable>>fromMap(currentIterators)) {
          // Only a strictly later token index replaces curValue, so among trees matching at the
          // same length, the first in map iteration order wins.
          Suggestable value = (Suggestable) Sequence.fromIterable(pair.value().getValues(predicate)).first();
          if (value != null && currentTokenIndex > maxFoundEndWithValue) {
            maxFoundEndWithValue = currentTokenIndex;
            curValue = value;
          }
          // The match reaches the end of the range, so the text from currentToken to the last
          // token is kept for completion.
          if (currentTokenIndex >= lastToken) {
            foundLastPosition(new LastNode(prefixGarden, treeKeys, Word.toString(tokens, currentToken, ListSequence.fromList(tokens).count() - 1), predicate, currentToken, suggestGenericText));
          }
        }

        // Advances only while some tree still matches; the loop ends when every tree drops out or
        // the range ends.
        currentTokenIndex++;
      }

    } while (MapSequence.fromMap(currentIterators).isNotEmpty() && currentTokenIndex <= lastToken);

    return maxFoundEndWithValue;
  }

  /**
   * Raw word, not lowercased as in tryKeyWord.
   */
  public String getCurrent() {
    return tokens.get(currentToken).getWord();
  }

  private void foundCategory() {
    if (listener != null) listener.categoryFound(curCategoryNode);
  }

  /**
   * The node's offsets run from the current token's start to the end token's end, and its text
   * starts at keyWordStart.
   */
  private void foundKeyWord(int keyWordStart) {
    if (listener != null) {
      int startOffset = tokens.get(currentToken).getStartOffset();
      int endOffset = tokens.get(currentEndToken).getEndOffset();
      listener.keywordFound(curCategoryNode, curCommaNode, new KeyWordProviderNodeFactory<Suggestable>(curValue, nodes, startOffset, endOffset, Word.toString(tokens, keyWordStart, currentEndToken)));
    }
  }

  private void foundSortKeyWord(int keyWordStart) {
    if (listener != null) {
      // The value passed SORT_PREDICATE, which accepts only BaseFieldNode, so the cast holds on
      // this path.
      BaseFieldNode curCategory = (BaseFieldNode) curValue;
      listener.sortKeywordFound(curCategoryNode, curCommaNode, createCategoryNode(curCategory, keyWordStart, currentEndToken));
    }
  }

  /**
   * Text offsets span from the start token's start to the end token's end; the text is the joined
   * words.
   */
  public FieldNode createCategoryNode(BaseFieldNode curCategory, int start, int end) {
    int startOffset = tokens.get(start).getStartOffset();
    int endOffset = tokens.get(end).getEndOffset();
    return new FieldNode(curCategory.getField(), nodes, startOffset, endOffset, Word.toString(tokens, start, end));
  }

  private void foundText() {
    if (listener != null) {
      int startOffset = tokens.get(currentToken).getStartOffset();
      int endOffset = tokens.get(currentToken).getEndOffset();
      listener.textFound(curGenSearchModifierNode, new TextNode(NodeType.TEXT, tokens.get(currentToken).getWord(), nodes, startOffset, endOffset));
    }
  }

  private void foundLastPosition(LastPosition lastPosition) {
    if (this.lastPosition == null) {
      this.lastPosition = lastPosition;
    }
  }

  private void categoryNotFoundError() {
    if (listener != null) {
      Word token = tokens.get(currentToken);
      int startOffset = tokens.get(currentToken).getStartOffset();
      int endOffset = tokens.get(currentToken).getEndOffset();
      listener.errorFound(new CategoryNotFoundError(curCategoryNode, curCommaNode, new TextNode(NodeType.TEXT, token.getWord(), nodes, startOffset, endOffset)), startOffset, endOffset);
    }
  }

  /**
   * At end of input currentToken is past the list, so the error becomes a one-character span after
   * the last token; a last token ending at 10 gives 10..11.
   */
  public void genericTextExpectedError() {
    if (listener != null) {
      final int start;
      final int end;
      if (currentToken < ListSequence.fromList(tokens).count()) {
        Word token = tokens.get(currentToken);
        start = token.getStartOffset();
        end = token.getEndOffset();
      } else {
        Word token = tokens.get(currentToken - 1);
        start = token.getEndOffset();
        end = start + 1;
      }
      String errorText = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchRequestParser.After_symbol_text_to_find_by_full-text_search_is_expected", new Object[0]);
      listener.errorFound(new ParseError(errorText), start, end);
    }
  }

  public void categoryExpectedError() {
    if (listener != null) {
      final int start;
      final int end;
      if (currentToken < ListSequence.fromList(tokens).count()) {
        Word token = tokens.get(currentToken);
        start = token.getStartOffset();
        end = token.getEndOffset();
      } else {
        Word token = tokens.get(currentToken - 1);
        start = token.getEndOffset();
        end = start + 1;
      }
      StringBuilder builder = new StringBuilder();
      curCategoryNode.append(builder);
      // The message includes the category's text and its field's presentation.
      String errorText = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchRequestParser.After_{text}_name_of_{field}_to_find_is_expected", new Object[]{builder.toString(), curCategoryNode.getField().getPresentation()});
      listener.errorFound(new ParseError(errorText), start, end);
    }
  }

  /**
   * Adds nothing unless some keyword search reached lastToken.
   */
  public void collectSuggestionsByCurrentNode(List<Suggestion> suggestions, int max) {
    if (lastPosition != null) {
      lastPosition.collectSuggestionsByCurrentNode(tokens, suggestions, max);
    }
  }

  public void collectSuggestionsByCategory(List<Suggestion> suggestions, int max, IPredicate predicate) {
    Iterable<String> treeKeys = curCategoryNode.getField().getTreeKeys();
    collectSuggestionsByMask(suggestions, max, treeKeys, predicate);
  }

  private void collectSuggestionsByMask(List<Suggestion> suggestions, int max, Iterable<String> treeKeys, IPredicate predicate) {
    // Suggestions insert at the end of the last token, with an empty replace range.
    int completionStart = tokens.get(lastToken).getEndOffset();
    int completionEnd = completionStart;
    Set<Suggestable> alreadyAdded = SetSequence.fromSet(new HashSet<Suggestable>());

    trees:
    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      PrefixIterable tree = MapSequence.fromMap(prefixGarden).get(treeKey);
      PrefixIterator iterator = tree.prefixIterator();
      for (Object value : Sequence.fromIterable(iterator.getDescendantValues(predicate))
        .take(max + SetSequence.fromSet(alreadyAdded).count())) {
        if (LastNode.addSuggestion(suggestions, value, "", completionStart, completionEnd, alreadyAdded)) {
          // Counts only suggestions actually added, and stops all trees once max reaches zero.
          max--;
          if (max <= 0) break trees;
        }
      }
    }
  }

  public void token() {
    switch (state) {
      case BASE:
        // Checks run in order: the "!" modifier, a category, an alone keyword, then plain text, so
        // a phrase naming a category is never read as an alone keyword.
        if (nullSafeEquals(getCurrent(), GENERIC_SEARCH_MODIFIER)) {
          int startOffset = tokens.get(currentToken).getStartOffset();
          int endOffset = tokens.get(currentToken).getEndOffset();
          curGenSearchModifierNode = new TextNode(NodeType.TEXT_SEARCH_MODIFIER, getCurrent(), nodes, startOffset, endOffset);
          currentToken++;
          state = State.WAIT_GENERIC_TEXT;
        } else if (tryCategory()) {
          curCategoryNode = createCategoryNode((BaseFieldNode) curValue, currentToken, currentEndToken);
          foundCategory();
          currentToken = currentEndToken + 1;
          state = State.WAIT_SPACE_AFTER_CATEGORY_NAME;
        } else if (tryAloneKeyWord()) {
          foundKeyWord(currentToken);
          currentToken = currentEndToken + 1;
          state = State.BASE;
        } else if (nullSafeNotEquals(getCurrent(), " ")) {
          foundText();
          currentToken++;
        } else {
          currentToken++;
        }
        break;
      case WAIT_GENERIC_TEXT:
        // Spaces after "!" are skipped; the next token becomes text with the modifier, which is
        // then cleared.
        if (nullSafeEqualsSpace(getCurrent(), " ")) {
          currentToken++;
        } else {
          foundText();
          curGenSearchModifierNode = null;
          currentToken++;
          state = State.BASE;
        }
        break;
      case WAIT_SPACE_AFTER_CATEGORY_NAME:
        // A category name must be followed by a space; SORT_BY goes on to sort keywords, other
        // fields to ordinary keywords.
        if (nullSafeEqualsSpaceAfterCategory(getCurrent(), " ") && curCategoryNode.getField() != PredefinedField.SORT_BY) {
          currentToken++;
          state = State.WAIT_KEYWORD_IN_CATEGORY;
        } else if (nullSafeEqualsSpaceAfterSortCategory(getCurrent(), " ") && curCategoryNode.getField() == PredefinedField.SORT_BY) {
          currentToken++;
          state = State.WAIT_SORT_KEYWORD;
        } else {
          // The token after the name is consumed and the category is dropped.
          categoryNotFoundError();
          curCategoryNode = null;
          currentToken++;
          state = State.BASE;
        }
        break;
      case WAIT_KEYWORD_IN_CATEGORY:
        // The comma before this keyword was already reported with it, so it is cleared.
        if (tryCurrentCategoryKeyWord(predicate)) {
          foundKeyWord(currentToken);
          curCommaNode = null;
          currentToken = currentEndToken + 1;
          state = State.WAIT_KEYWORD_IN_CATEGORY_TAIL;
        } else {
          // not found keyword
          categoryNotFoundError();
          curCategoryNode = null;
          curCommaNode = null;
          currentToken++;
          state = State.BASE;
        }
        break;
      case WAIT_SORT_KEYWORD:
        // Sort categories accept only sort fields as values.
        if (tryCurrentCategoryKeyWord(SORT_PREDICATE)) {
          foundSortKeyWord(currentToken);
          curCommaNode = null;
          currentToken = currentEndToken + 1;
          state = State.WAIT_KEYWORD_IN_CATEGORY_TAIL;
        } else {
          // not found keyword
          categoryNotFoundError();
          curCategoryNode = null;
          curCommaNode = null;
          currentToken++;
          state = State.BASE;
        }
        break;
      case WAIT_KEYWORD_IN_CATEGORY_TAIL:
        // Spaces are skipped and a comma continues the list; any other token ends the category
        // without being consumed, so BASE reads it again.
        if (nullSafeEqualsTailSpace(getCurrent(), " ")) {
          currentToken++;
        } else if (nullSafeEqualsComma(getCurrent(), COMMA)) {
          int startOffset = tokens.get(currentToken).getStartOffset();
          int endOffset = tokens.get(currentToken).getEndOffset();
          curCommaNode = new TextNode(NodeType.COMMA, getCurrent(), nodes, startOffset, endOffset);
          currentToken++;
          state = State.WAIT_OPTIONAL_SPACE_AFTER_COMMA_IN_CATEGORY;
        } else {
          curCategoryNode = null;
          state = State.BASE;
        }
        break;
      case WAIT_OPTIONAL_SPACE_AFTER_COMMA_IN_CATEGORY:
        if (nullSafeEqualsSpaceAfterComma(getCurrent(), " ")) {
          currentToken++;
        } else {
          // The first non-space token after a comma is read again as the category's next keyword.
          if (curCategoryNode.getField() != PredefinedField.SORT_BY) {
            state = State.WAIT_KEYWORD_IN_CATEGORY;
          } else if (curCategoryNode.getField() == PredefinedField.SORT_BY) {
            state = State.WAIT_SORT_KEYWORD;
          }
        }
    }
  }

  /**
   * Only states missing a required piece report an error; other states end silently.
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
   * The final state picks the suggestion source; WAIT_GENERIC_TEXT yields none.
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
        if (curCategoryNode.getField() != PredefinedField.SORT_BY) {
          collectSuggestionsByCategory(suggestions, max, predicate);
        } else if (curCategoryNode.getField() == PredefinedField.SORT_BY) {
          collectSuggestionsByCategory(suggestions, max, SORT_PREDICATE);
        }
        break;
    }

  }

  public boolean isInState(State state) {
    if (this.state == state) {
      return true;
    }
    return false;
  }

  public State _state() {
    return this.state;
  }

  /**
   * Null equals only null; otherwise equals() of the left value decides.
   */
  private static boolean nullSafeEquals(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeNotEquals(Object left, Object right) {
    return (left != null ? !left.equals(right) : left != right);
  }

  /**
   * Same comparison as nullSafeEquals, named for the step that uses it.
   */
  private static boolean nullSafeEqualsSpace(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEqualsSpaceAfterCategory(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEqualsSpaceAfterSortCategory(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEqualsTailSpace(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEqualsComma(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean nullSafeEqualsSpaceAfterComma(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  /**
   * Returns value cast to type, or null when it is not an instance, null included.
   */
  private static <T> T asInstanceOf(Object value, Class<T> type) {
    return type.isInstance(value) ? (T) value : null;
  }
}
