/*
 * A cell spanning an inclusive range of token indexes in the command list's token list, which
 * converts editor positions into offsets and collects completion suggestions. getSuggestions first
 * fills a collector capped at 15 with look-back matches from up to three earlier cells, then with
 * this cell's own matches. Each set of matches comes from walking named prefix trees with the
 * typed words under a predicate. The collector drops repeats and puts options equal to the typed
 * text first. It also prefixes the category name onto options that collide, and places the caret
 * after a trailing space.
 */
package jetbrains.charisma.smartui.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.lexer.WordsIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IntegerPrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.OrPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.mps.parser.runtime.prefixTree.StringPrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTokensCell extends AbstractCell {

  /**
   * Number of earlier cells whose start is also tried as a match start by addLoopBackSuggestions.
   */
  static final int LOOK_BACK_SUGGEST_CELLS = 3;
  static AcceptCommandTypePredicate COMMAND_TYPE_PREDICATE = new AcceptCommandTypePredicate();
  static AcceptLinkTypePredicate LINK_TYPE_PREDICATE = new AcceptLinkTypePredicate();
  /**
   * Token indexes are inclusive and may point past the end of the token list. The offset helpers
   * then fall back to 0 or to the given position.
   */
  int startToken;
  int stopToken;
  CommandType commandType;
  BaseField field;

  AbstractTokensCell(int startToken, int stopToken, @Nullable CommandType commandType, @Nullable BaseField field) {
    this.startToken = startToken;
    this.stopToken = stopToken;
    this.commandType = commandType;
    this.field = field;
  }

  @Override
  public int getStart() {
    return startToken >= ListSequence.fromList(getTokens()).count() ? 0 : ListSequence.fromList(getTokens()).getElement(startToken).getStartOffset();
  }

  @Override
  public int getStartToken() {
    return startToken;
  }

  @Override
  public int getEnd() {
    return (stopToken >= ListSequence.fromList(getTokens()).count() ? 0 : ListSequence.fromList(getTokens()).getElement(stopToken).getEndOffset());
  }

  @Override
  public boolean containsPos(int pos) {
    return findWord(pos) != null;
  }

  /**
   * Distance from the start of the word holding pos to pos. For example, a word starting at 10 and
   * pos 13 give 3. If no word in this cell holds pos, the result is 0.
   */
  int getStopOffset(int pos) {
    Word word = findWord(pos);
    return (word == null ? 0 : pos - word.getStartOffset());
  }

  Word findWord(int pos) {
    List<Word> tokens = getTokens();
    if (ListSequence.fromList(tokens).isEmpty()) {
      return null;
    }
    // Both bounds are clamped to the last token, so a start index past the end still tests the
    // last token when stopToken is not below startToken. Word bounds are inclusive, so a caret
    // just after a word still finds it.
    for (int i = Math.min(ListSequence.fromList(tokens).count() - 1, startToken); i <= Math.min(ListSequence.fromList(tokens).count() - 1, stopToken); i++) {
      Word word = ListSequence.fromList(tokens).getElement(i);
      if (word.getStartOffset() <= pos && pos <= word.getEndOffset()) {
        return word;
      }
    }
    return null;
  }


  protected int getMatch(int pos) {
    return getMatch(startToken, pos);
  }

  protected int getMatch(int startToken, int pos) {
    return (startToken >= ListSequence.fromList(getTokens()).count() ? 0 : pos - ListSequence.fromList(getTokens()).getElement(startToken).getStartOffset());
  }

  protected int getStartOffset(int pos) {
    return getStartOffset(startToken, pos);
  }

  protected int getStartOffset(int startToken, int pos) {
    // When the token does not exist, pos itself stands in as the offset.
    return (startToken >= ListSequence.fromList(getTokens()).count() ? pos : ListSequence.fromList(getTokens()).getElement(startToken).getStartOffset());
  }

  protected int getEndOffset(int pos) {
    return (stopToken >= ListSequence.fromList(getTokens()).count() ? pos : ListSequence.fromList(getTokens()).getElement(stopToken).getEndOffset());
  }

  protected String getCellText() {
    return Word.toString(getTokens(), startToken, stopToken);
  }

  @Override
  public String getText() {
    return Word.toString(getTokens(), startToken, stopToken);
  }

  /**
   * Builds the text typed before pos: whole tokens that end before pos, then the leading part of
   * the token containing pos, stopping at the first token that starts at or after pos. Tokens are
   * joined with no separator. For example, "fo" at 0-2 and "bar" at 3-6 with pos 5 give "foba".
   */
  @NotNull
  protected String getText(int startToken, int pos) {
    List<Word> tokens = getTokens();
    if (startToken >= ListSequence.fromList(tokens).count()) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    for (int i = startToken; i <= Math.min(ListSequence.fromList(tokens).count() - 1, stopToken); i++) {
      Word token = ListSequence.fromList(getTokens()).getElement(i);
      if (token.getEndOffset() < pos) {
        builder.append(token.getWord());
      } else {
        if (token.getStartOffset() < pos) {
          builder.append(StringUtils.substring(token.getWord(), 0, pos - token.getStartOffset()));
        } else {
          break;
        }
      }
    }
    return builder.toString();
  }

  @Override
  public Iterable<SuggestItem> getSuggestions(int pos) {
    // Look-back results are added first, so they fill the 15 slots before this cell's own results.
    SuggestCollector collector = new SuggestCollector(15);
    addLoopBackSuggestions(collector, pos);
    addThisCellSuggestions(collector, pos);
    return collector.getSuggestItems();
  }

  SuggestCollector addThisCellSuggestions(SuggestCollector resultCollector, int pos) {
    // With a known field, only values of that field are offered. An add or remove command offers
    // link types, fields and field values. Anything else offers everything.
    if (field != null) {
      //field value
      return addFieldValuesSuggestions(commandType, field, resultCollector, pos);
    }
    if (commandType != null && commandType.isPredefined() && (commandType.getPredefinedCommandType() == PredefinedCommandType.add || commandType.getPredefinedCommandType() == PredefinedCommandType.remove)) {
      //link type
      return addLinkTypesAndFieldsAndFieldValuesSuggestions(commandType, resultCollector, pos);
    }
    return addAllSuggestions(resultCollector, pos);
  }

  SuggestCollector addAllSuggestions(
    SuggestCollector resultCollector,
    int pos) {

    Iterable<String> treeNames = Sequence.fromIterable(PrefixTrees.COMMAND_TREES).
        concat(Sequence.fromIterable(PrefixTrees.CATEGORY_TREES).
        concat(Sequence.fromIterable(getPrefixTrees().getFilterTrees())));

    IPredicate predicate = new OrPredicate(new IPredicate[]{
        new CommandParser.SuggestFieldPredicate(getContext(), null),
        new CommandParser.SuggestFieldValuePredicate(getContext(), null, null, getCommand().getCommandList()),
        COMMAND_TYPE_PREDICATE});

    // Passing the same index as both bounds tries only this cell's own start as the match start.
    int cellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(resultCollector, pos, treeNames, predicate, cellIndex, cellIndex);
  }

  SuggestCollector addLinkTypesAndFieldsAndFieldValuesSuggestions(
    @NotNull final CommandType commandType,
    SuggestCollector resultCollector, int pos) {
    // The three calls share one collector, so link types take slots first and field values get
    // whatever is left.
    addLinkTypesSuggestions(commandType, resultCollector, pos);
    addFieldsSuggestions(commandType, resultCollector, pos);
    addFieldValuesSuggestions(commandType, null, resultCollector, pos);
    return resultCollector;
  }

  SuggestCollector addLinkTypesSuggestions(
    @NotNull final CommandType commandType,
    @Nullable SuggestCollector resultCollector, int pos) {
    //suggest link types
    Iterable<String> treeNames = PrefixTrees.COMMAND_TREES;
    //predicate on tree values. Accept links only
    IPredicate predicate = LINK_TYPE_PREDICATE;
    int cellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(resultCollector, pos, treeNames, predicate, cellIndex, cellIndex);
  }

  SuggestCollector addFieldsSuggestions(
    @Nullable CommandType commandType,
    @NotNull SuggestCollector resultCollector,
    int pos) {

    //collect suggestions for categories
    IPredicate fieldPredicate = new CommandParser.SuggestFieldPredicate(getContext(), commandType == null ? null : commandType.getPredefinedCommandType());
    int cellIndex = command.getCommandList().getCellIndex(this);

    return addSuggestions(resultCollector, pos, PrefixTrees.CATEGORY_TREES, fieldPredicate, cellIndex, cellIndex);
  }

  SuggestCollector addFieldValuesSuggestions(
    @Nullable CommandType commandType,
    @Nullable BaseField field,
    SuggestCollector resultCollector,
    int pos) {

    int cellIndex = command.getCommandList().getCellIndex(this);
    return addSuggestions(
      resultCollector,
      pos,
      field == null ? getPrefixTrees().getFilterTrees() : field.getCommandTreeKeys(),
      new CommandParser.SuggestFieldValuePredicate(getContext(), commandType == null ? null : commandType.getPredefinedCommandType(),
        field, getCommand().getCommandList()), cellIndex, cellIndex);
  }

  SuggestCollector addLoopBackSuggestions(SuggestCollector resultCollector, int pos) {
    Iterable<String> treeNames = Sequence.fromIterable(PrefixTrees.COMMAND_TREES).
        concat(Sequence.fromIterable(PrefixTrees.CATEGORY_TREES).
        concat(Sequence.fromIterable(getPrefixTrees().getFilterTrees())));
    //predicate on tree values and on commandType at the current position
    IPredicate predicate = new OrPredicate(new IPredicate[]{new CommandParser.SuggestFieldPredicate(getContext(), null),
      new CommandParser.SuggestFieldValuePredicate(getContext(), null, null, getCommand().getCommandList()),
      COMMAND_TYPE_PREDICATE});
    int cellIndex = command.getCommandList().getCellIndex(this);
    // Tries earlier cells as match starts. For example, cellIndex 5 scans cells 2 to 4, while
    // cellIndex 0 gives the range 0 to -1, so nothing is scanned.
    return addSuggestions(resultCollector, pos, treeNames, predicate, Math.max(0, cellIndex - LOOK_BACK_SUGGEST_CELLS), cellIndex - 1);
  }

  /**
   * For each tree and each candidate start cell, it moves a fresh prefix iterator over the words
   * from that cell's start token to this cell's stop token, cut at the caret's offset within its
   * word. Matches accepted by the predicate are sorted and added. Completion replaces text from
   * the candidate cell's start up to this cell's end.
   */
  SuggestCollector addSuggestions(
    SuggestCollector resultCollector,
    int pos,
    Iterable<String> treeNames,
    IPredicate predicate,
    int minCell,
    int maxCell) {
    if (!resultCollector.canAdd()) {
      return resultCollector;
    }
    int stopOffset = getEndOffset(pos);
    int matchStopOffset = getStopOffset(pos);
    for (String key : treeNames) {
      for (int i = minCell; i <= maxCell; i++) {
        @SuppressWarnings("unchecked") PrefixIterable garden = MapSequence.fromMap(getPrefixGarden()).get(key);
        PrefixIterator<Suggestable> iterator = (PrefixIterator<Suggestable>) garden.prefixIterator();
        ICell cell = command.getCommandList().getCell(i);
        int start = cell.getStart();
        int startToken = cell.getStartToken();
        // When the start token does not exist the iterator is never moved, so descendant values
        // are taken without a typed prefix.
        if (startToken < ListSequence.fromList(getTokens()).count()) {
          @SuppressWarnings("unchecked") WordsIterable wordsIterable = new WordsIterable(getTokens(), startToken, Math.min(ListSequence.fromList(getTokens()).count() - 1, stopToken), matchStopOffset);
          iterator.move(wordsIterable);
        }
        Iterable<Suggestable> items = getPrefixTrees().sort(key, iterator.getDescendantValues(predicate));
        // For integer, string and long trees with no descendant matches, values stored directly at
        // the reached node are used instead.
        if (Sequence.fromIterable(items).isEmpty() && isBadIterable(garden)) {
          items = iterator.getValues(predicate);
        }
        for (Suggestable obj : Sequence.fromIterable(items)) {
          // Returns early once the collector has no slots left, skipping the remaining trees and
          // cells.
          if (!resultCollector.addSuggestable(obj, getText(startToken, pos), start, stopOffset)) {
            return resultCollector;
          }
        }
      }
    }
    return resultCollector;
  }

  private boolean isBadIterable(PrefixIterable<Suggestable> iterable) {
    return iterable instanceof IntegerPrefixIterable || iterable instanceof StringPrefixIterable || iterable instanceof LongPrefixIterable;
  }


  /**
   * Null-or-empty checks used by setCaretPosition.
   */
  public static boolean isEmpty_pr57un_a0b0a0c0(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty_pr57un_a0a0b0b0a0c0(String s) {
    return s != null && s.length() > 0;
  }

  public static boolean isNotEmpty_pr57un_a0a0c0b0a0c0(String text) {
    return null != text && text.length() > 0;
  }

  /**
   * Collects at most max suggestions, counting down one per accepted item. Options that equal the
   * typed text, ignoring case, go to vipItems and are listed before otherItems. alreadyAdded
   * blocks the same suggestable twice, and alreadyAddedFieldAliases allows one field node per
   * alias.
   */
  class SuggestCollector {
    private List<SuggestItem> vipItems = new ArrayList<SuggestItem>();
    private List<SuggestItem> otherItems = new ArrayList<SuggestItem>();
    private Set<Object> alreadyAdded = new HashSet<Object>();
    private Set<String> alreadyAddedFieldAliases = new HashSet<String>();
    private int max;

    public SuggestCollector(int max) {
      this.max = max;
    }


    protected Iterable<SuggestItem> getSuggestItems() {
      final Iterable<SuggestItem> items = getSuggestItemsRaw();
      if (Sequence.fromIterable(items).isNotEmpty()) {
        Map<String, Tuples._2<SuggestItem, Boolean>> map = MapSequence.fromMap(new HashMap<String, Tuples._2<SuggestItem, Boolean>>());
        for (SuggestItem si : Sequence.fromIterable(items)) {
          // Options are grouped by lowercase text. When an option occurs more than once, each
          // occurrence gets its category name prefixed: later occurrences right away, the first
          // one through the flag checked below.
          String curentOption = si.getOption().toLowerCase();
          Tuples._2<SuggestItem, Boolean> item1 = MapSequence.fromMap(map).get(curentOption);
          if (item1 != null) {
            addFieldName(si);
            item1._1(true);
          } else {
            MapSequence.fromMap(map).put(curentOption, MultiTuple.<SuggestItem,Boolean>from(si, false));
          }
        }
        for (String option : SetSequence.fromSet(MapSequence.fromMap(map).keySet())) {
          Tuples._2<SuggestItem, Boolean> item1 = MapSequence.fromMap(map).get(option);
          if (item1._1()) {
            addFieldName(item1._0());
          }
        }
      }
      return Sequence.fromIterable(items).select(new ISelector<SuggestItem, SuggestItem>() {
        @Override
        public SuggestItem select(SuggestItem it) {
          return setCaretPosition(it);
        }
      });
    }

    private SuggestItem addFieldName(SuggestItem si) {
      if (si instanceof Suggestion) {
        Suggestion s = (Suggestion) si;
        String categoryName = s.getCategoryName();
        if (null != categoryName && categoryName.length() > 0) {
          // The match range shifts by the category name plus the joining space. For example,
          // category "State" and option "Open" give "State Open", with the match start moved by 6.
          int moveMatch = categoryName.length() + 1;
          s.setOption(categoryName + " " + s.getOption());
          s.setMatchingStart(s.getMatchingStart() + moveMatch);
          s.setMatchingEnd(s.getMatchingEnd() + moveMatch);
        }
      }
      return si;
    }

    private SuggestItem setCaretPosition(SuggestItem si) {
      if (si instanceof Suggestion) {
        Suggestion s = (Suggestion) si;
        // Only suggestions without a suffix are changed: they get a single space, and the caret
        // goes after prefix, option and space. For example, start 4, no prefix and option "Open"
        // give caret 9.
        if (AbstractTokensCell.isEmpty_pr57un_a0b0a0c0(s.getSuffix())) {
          s.setSuffix(" ");
          int prefixLen = AbstractTokensCell.isNotEmpty_pr57un_a0a0b0b0a0c0(s.getPrefix()) ? s.getPrefix().length() : 0;
          int suffixLen = AbstractTokensCell.isNotEmpty_pr57un_a0a0c0b0a0c0(s.getSuffix()) ? s.getSuffix().length() : 0;

          s.setCaretPosition(s.getCompletionStart() + prefixLen + s.getOption().length() + suffixLen);
        }
      }
      return si;
    }

    private Iterable<SuggestItem> getSuggestItemsRaw() {
      return ListSequence.fromList(vipItems).concat(ListSequence.fromList(otherItems));
    }

    public boolean canAdd() {
      return max > 0;
    }

    public boolean addSuggestable(Suggestable kp, String matchingText, int completionStart, int completionEnd) {
      // Null or repeated suggestables use no slot. The return value only reports whether slots
      // remain.
      if (kp == null || isAdded(kp)) {
        return canAdd();
      }

      Suggestion s;

      // Field nodes are deduplicated by alias, so a second node with an alias already offered is
      // skipped. Their suggestion gets a localized message built from the field's presentation.
      if (kp instanceof BaseFieldNode) {
        BaseFieldNode fieldNode = (BaseFieldNode) kp;
        String alias = fieldNode.getFieldAlias().getAlias();
        if (SetSequence.fromSet(alreadyAddedFieldAliases).contains(alias)) {
          return canAdd();
        }
        s = fieldNode.getSuggestion(matchingText, completionStart, completionEnd, ((Localizer) ServiceLocator.getBean("localizer")).
            localizedMsg("AbstractTokensCell.change_{0}", new Object[]{fieldNode.getField().getPresentation()}));
        SetSequence.fromSet(alreadyAddedFieldAliases).addElement(alias);
      } else {
        s = kp.getSuggestion(getContext(), matchingText, completionStart, completionEnd);
      }

      addSuggestion(kp, s, matchingText);
      return canAdd();
    }

    private boolean isAdded(Object obj) {
      return SetSequence.fromSet(alreadyAdded).contains(obj);
    }

    private void addSuggestion(Object obj, @Nullable Suggestion s, String matchingText) {
      // A null suggestion is neither recorded as added nor charged a slot, so the same suggestable
      // may be tried again.
      if (s == null) {
        return;
      }
      SetSequence.fromSet(alreadyAdded).addElement(obj);

      // Completions of an error command are marked incomplete.
      if (command.isError()) {
        //suggestion is always not complete for error cell
        s.setComplete(false);
      }
      if (matchingText.equalsIgnoreCase(s.getOption())) {
        ListSequence.fromList(vipItems).addElement(s);
      } else {
        ListSequence.fromList(otherItems).addElement(s);
      }

      max--;
    }
  }

  static class AcceptCommandTypePredicate implements IPredicate {
    public AcceptCommandTypePredicate() {
    }

    @Override
    public boolean matches(Object obj) {
      // Accepts any command type. It is used with the field and field-value predicates in an
      // OrPredicate.
      return obj instanceof CommandType;
    }
  }

  static class AcceptLinkTypePredicate implements IPredicate {
    public AcceptLinkTypePredicate() {
    }

    @Override
    public boolean matches(Object obj) {
      // Narrower than AcceptCommandTypePredicate: only command types that are links pass.
      return obj instanceof CommandType && ((CommandType) obj).isLink();
    }
  }
}
