/*
 * Turns a typed command string into an ICommandList whose commands are built from cells covering
 * runs of tokens. The string is tokenized and driven through a state machine one token at a time.
 * The current* fields collect the command type, field, value and work-item parts of the command
 * being read; each finished or failed command clears them through START_enter. Words are matched
 * against prefix trees from PrefixTrees.Data, taking the longest run of tokens whose tree node has
 * values that pass a predicate. After the tokens run out, eof() adds an error cell for whatever
 * the final state still expected. The nested predicate classes filter field names and field values
 * by permissions and command type: the plain ones read a live parser, and the Suggest variants
 * hold fixed arguments.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.DatePeriodFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.OrPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.AddWorkItemCommandExecutor;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldValue;
import jetbrains.youtrack.timetracking.periodField.WorkTypeFieldValue;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.jetbrains.annotations.Nullable;
import org.joda.time.Period;

/**
 * Keeps all parsing progress in instance fields, so one instance parses one command string at a
 * time. The constructor clears the per-command fields and enters START. currentToken and state
 * start out only from the constructor and are then moved by the parsing steps, because init leaves
 * them as they are.
 */
public class CommandParser implements ICommandParser {
  public static final String COLON = ":";
  /**
   * A single tree key, used where only a work duration is acceptable: in WORK_ITEM_PERIOD, and as
   * the tree list handed to the error cell when a period is missing.
   */
  public static final Iterable<String> PERIOD_TREE_KEY_SEQ = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"PERIODS"});
  /**
   * Words produced by Tokenizer; space separators appear as their own words, which is why isSpace
   * compares a whole word with a single space.
   */
  List<Word> tokens;
  /**
   * Maps tree keys such as "ISSUE_ID" or "WORK_ITEM_TYPES" to the prefix tree searched for that
   * kind of word.
   */
  Map<String, PrefixIterable> prefixGarden;
  /**
   * A FieldValuePredicate bound to this parser, so at match time it sees the field and command
   * type chosen so far.
   */
  IPredicate keywordPredicate;
  /**
   * A FieldPredicate bound to this parser; it filters category-tree matches when a field name is
   * looked up.
   */
  IPredicate fieldPredicate;
  IPredicate<IFieldValue> hasIssuePermissionPredicate;
  /**
   * Built in init as the OR of the value and field predicates.
   */
  IPredicate everythingPredicate;
  /**
   * The command type matched at the start of a command; isCompositeCommandType may replace it with
   * the underlying command of a composite type.
   */
  CommandType currentCommandType;
  /**
   * Only set when a link type is matched after a command type and field, in
   * FIELD_NAME_OR_FIELD_VALUE; the ISSUE_ID_TO_ADD and ISSUE_ID_TO_REMOVE states read it.
   */
  CommandType currentLinkType;
  CommandTypeCell currentCommandTypeCell;
  CommandTypeCell currentLinkTypeCell;
  BaseField currentField;
  FieldCell currentFieldCell;
  /**
   * The factory for the most recently matched value. The work-item states check its runtime class
   * to tell a date from a period.
   */
  ICommandExecutorFactory currentCommandFactory;
  ICell currentFieldValueCell;
  ICell currentWorkDateCell;
  /**
   * Reset to the current time by reset(), and overwritten by the start of a parsed date, so a work
   * item with no date uses the moment of parsing.
   */
  Long currentWorkDate;
  ICell currentWorkDurationCell;
  /**
   * Minutes computed from the parsed period by WorkTimeSettings in processWorkItemPeriod.
   */
  int currentWorkDuration;
  ICell currentWorkTypeCell;
  Entity currentWorkItemType;
  IIssueIdCell currentIssueIdCell;
  /**
   * Index of the next unconsumed word in tokens. A successful match moves it past the matched
   * words; an error step moves it by exactly one.
   */
  int currentToken = 0;
  ICommandList commandList;
  Context context;
  /**
   * First token of the text that createComment joins into the comment body.
   */
  int commentStartToken;
  /**
   * Set when the last command adds a tag, and left set across reset(). While it is set, an unknown
   * word in START is appended to that tag's name instead of becoming an error.
   */
  boolean hasAddTagCommandAtTheEnd;
  private PrefixTrees.Data data;
  private State state;

  public CommandParser() {
    this.START_enter();
    this.state = State.START;
  }

  /**
   * A null context returns a list built with no tokens, without tokenizing. Otherwise the
   * context's current activity is set to null while init and parse run, and the earlier activity
   * is put back before the list is returned.
   */
  public ICommandList parse(PrefixTrees.Data data, String command, final Context ctx) {
    if (ctx == null) {
      return new CommandList(command, Collections.EMPTY_LIST, data, ctx);
    }
    Context.Activity oldActivity = ctx.getCurrentActivity();
    ctx.setCurrentActivity(null);
    init(data, command, ctx);
    parse();
    ctx.setCurrentActivity(oldActivity);
    return commandList;
  }

  private void init(PrefixTrees.Data data, String command, Context ctx) {
    // A null command is parsed as an empty string, which yields no tokens, and eof then reports
    // one error.
    if (command == null) {
      command = "";
    }
    this.prefixGarden = data.getPrefixGarden();
    this.data = data;
    this.context = ctx;
    // The predicates keep a reference to this parser and read its current* fields each time they
    // are asked, so they need no rebuilding as parsing moves on.
    this.keywordPredicate = new CommandParser.FieldValuePredicate(this);
    this.fieldPredicate = new CommandParser.FieldPredicate(this);
    this.hasIssuePermissionPredicate = new HasIssuePermissionPredicate();
    this.everythingPredicate = new OrPredicate(new IPredicate[]{this.keywordPredicate, this.fieldPredicate});
    this.tokens = Tokenizer.toWords(command, false, false);
    // The list is created before parsing, because every step adds commands to it and reads its
    // last cell.
    this.commandList = new CommandList(command, tokens, data, ctx);
  }

  /**
   * Each token() call either consumes words or moves to another state; when the words are
   * exhausted, eof() deals with the state left behind.
   */
  private void parse() {
    while (currentToken < tokens.size()) {
      token();
    }
    eof();
  }

  /**
   * Precondition: currentToken < tokens.size().
   */
  String getCurrent() {
    return tokens.get(currentToken).getWord();
  }

  boolean isSpace() {
    return equalsNullSafe(getCurrent(), " ");
  }

  boolean isColon() {
    return equalsNullSafeToken(getCurrent(), COLON);
  }

  /**
   * A space that follows an error cell is handed to that cell through getOneMoreToken, so an
   * unknown run such as "foo bar" stays one error rather than splitting around the space.
   * Otherwise the space becomes a one-cell command with no executor; updateLastTagCommand later
   * relies on that null executor to recognise and drop it.
   */
  void createSpace() {
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      SpaceCell sc = new SpaceCell(currentToken, currentCommandType, currentField);
      OneCellCommand c = new OneCellCommand(commandList, sc, null);
      commandList.addCommand(c);
    }
    currentToken++;
  }

  /**
   * Past the last word, the error is anchored to the last token index and its end offset. Example:
   * a single word ending at offset 3 gives index 0 and offset 3, and an empty token list gives
   * index -1 and offset 0.
   */
  private AbstractCell createUnexpectedCell(String whatIsExpected) {
    AbstractCell errorCell;
    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedEofCell(tokens.size() - 1, (tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset()), currentCommandType, currentField, whatIsExpected);
    } else {
      errorCell = new UnexpectedCell(currentToken, currentCommandType, currentField, whatIsExpected);
    }
    return errorCell;
  }

  /**
   * Reports a word that starts no known command. The command has no executor and only the error
   * cell, or the existing error cell grows by one token.
   */
  void unexpectedEverything() {
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      commandList.addCommand(new Command(commandList, null, createUnexpectedCell(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.unknown_command", new Object[0]))));
    }
    currentToken++;
  }

  /**
   * The error command keeps the command-type and link-type cells gathered so far, so the
   * recognised prefix is still shown.
   */
  void unexpectedFieldOrValue() {
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, createUnexpectedCell(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.field_name_or_field_value_expected", new Object[0]))));
    }
    currentToken++;
  }

  /**
   * For star or unstar, the field is forced to STAR and the message asks for a user login.
   * Otherwise the message names the current field's presentation, so currentField must be set.
   */
  void unexpectedValueForField() {
    String whatIsExpected = null;
    if (isStarUnstar()) {
      currentField = PredefinedField.STAR;
      whatIsExpected = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.User_login_expected", new Object[0]);
    } else {
      whatIsExpected = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.{field_value}_expected", new Object[]{currentField.getPresentation()});
    }
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, createUnexpectedCell(whatIsExpected)));
    }
    currentToken++;
  }

  /**
   * This and the next two methods differ only in their message and in the tree keys handed to the
   * error cell together with it.
   */
  void unexpectedWorkDateOrPeriod() {
    unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_date_or_period_is_expected", new Object[0]), ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"DATE_TIME", "DATE_PERIOD", "PERIODS"}));
  }

  void unexpectedWorkTypeOrDateOrPeriod() {
    unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_type_date_or_period_is_expected", new Object[0]), PredefinedField.WORK.getCommandTreeKeys());
  }

  void unexpectedWorkPeriod() {
    unexpectedWorkDateOrPeriod(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.Work_item_period_is_expected", new Object[0]), PERIOD_TREE_KEY_SEQ);
  }

  /**
   * At end of input a new EOF cell is always added, even after an existing error cell. Mid-input,
   * an existing UnexpectedCell absorbs the word. The command keeps the work type, date and
   * duration cells already parsed.
   */
  void unexpectedWorkDateOrPeriod(String expected, Iterable<String> trees) {
    AbstractCell errorCell = null;
    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedWorkItemDateOrDurationEofCell(tokens.size() - 1, (tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset()), expected, trees, context);
    } else {
      ICell lastCell = commandList.getLastCell();
      if (lastCell instanceof UnexpectedCell) {
        ((UnexpectedCell) lastCell).getOneMoreToken();
      } else {
        errorCell = new UnexpectedWorkItemDateOrDurationCell(currentToken, expected, trees, context);
      }
    }
    if (errorCell != null) {
      commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentWorkTypeCell, currentWorkDateCell, currentWorkDurationCell, errorCell));
    }
    currentToken++;
  }

  private String getIssueIdExpectedText() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandParser.issue_id_expected", new Object[0]);
  }

  /**
   * afterAdd chooses the link type over the command type for the cell. Only an earlier
   * UnexpectedIssueIdCell absorbs further words; other kinds of error cell start a new one.
   */
  void unexpectedIssueId(boolean afterAdd) {
    AbstractCell errorCell = null;
    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedIssueIdEofCell(tokens.size() - 1, (tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset()), (afterAdd ? currentLinkType : currentCommandType), currentField, getIssueIdExpectedText());
    } else {
      ICell lastCell = commandList.getLastCell();
      if (lastCell instanceof UnexpectedIssueIdCell) {
        ((UnexpectedIssueIdCell) lastCell).getOneMoreToken();
      } else {
        errorCell = new UnexpectedIssueIdCell(currentToken, (afterAdd ? currentLinkType : currentCommandType), currentField, getIssueIdExpectedText());
      }
    }
    if (errorCell != null) {
      commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, errorCell));
    }
    currentToken++;
  }

  /**
   * Like unexpectedIssueId, but the cell is always tied to currentLinkType.
   */
  void unexpectedLinkedIssueId() {
    AbstractCell errorCell = null;
    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedLinkedIssueIdEofCell(tokens.size() - 1, (tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset()), currentLinkType, currentField, getIssueIdExpectedText());
    } else {
      ICell lastCell = commandList.getLastCell();
      if (lastCell instanceof UnexpectedIssueIdCell) {
        ((UnexpectedIssueIdCell) lastCell).getOneMoreToken();
      } else {
        errorCell = new UnexpectedLinkedIssueIdCell(currentToken, currentLinkType, currentField, getIssueIdExpectedText());
      }
    }
    if (errorCell != null) {
      commandList.addCommand(new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, errorCell));
    }
    currentToken++;
  }

  /**
   * Finds the longest run of words from currentToken that names a command type. On a match, the
   * cell spans currentToken to index-1 and currentToken moves past the match. The result tests the
   * field rather than the match, so it also counts a type that was already set.
   */
  boolean tryCommandType() {
    final int[] index = {currentToken};
    PrefixIterable<CommandType> tree = PrefixTrees.getCommandsTree(prefixGarden);
    CommandType ct = ListSequence.fromList(getDeepestValue(tree, tokens, index, null)).first();
    if (ct != null) {
      currentCommandType = ct;
      currentCommandTypeCell = new CommandTypeCell(currentToken, index[0] - 1, ct);
      currentToken = index[0];
    }
    return currentCommandType != null;
  }

  /**
   * Accepts only link types. A non-link match is ignored and currentToken is left unchanged.
   */
  boolean tryLinkType() {
    final int[] index = {currentToken};
    PrefixIterable<CommandType> tree = PrefixTrees.getCommandsTree(prefixGarden);
    CommandType ct = ListSequence.fromList(getDeepestValue(tree, tokens, index, null)).first();
    if (ct != null && ct.isLink()) {
      currentLinkType = ct;
      currentLinkTypeCell = new CommandTypeCell(currentToken, index[0] - 1, ct);
      currentToken = index[0];
    }
    return currentLinkType != null;
  }

  /**
   * A comment type ends the command at once with no executor; the command still records the cells.
   */
  boolean tryCommentCommandType() {
    if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.comment) {
      createEmptyCommand();
      return true;
    }
    return false;
  }

  /**
   * Delete, vote and unvote each finish the command at once with a fixed executor and only the
   * command-type cell.
   */
  boolean tryDeleteCommandType() {
    if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.delete) {
      createCommandFromExecutor(new DeleteIssueCommandExecutor());
      return true;
    }
    return false;
  }

  boolean tryVoteCommandType() {
    if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.vote) {
      createCommandFromExecutor(new VoteIssueCommandExecutor());
      return true;
    }
    return false;
  }

  boolean tryUnvoteCommandType() {
    if (currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.unvote) {
      createCommandFromExecutor(new UnvoteIssueCommandExecutor());
      return true;
    }
    return false;
  }

  /**
   * Both lookups start at the same token. The field name wins when no value matched, or when its
   * match ends at or beyond the value's match; ties therefore go to the field. field() or
   * fieldValue() then advance the state according to the state the parser is in.
   */
  boolean tryFieldNameOrFieldValue() {
    Tuples._2<BaseFieldNode, int[]> field = getFieldIfExist();
    Tuples._2<ICommandExecutorFactory, int[]> keyword = getFieldValueIfExists();
    if (((keyword._1() != null && field._1() != null && field._1()[0] >= keyword._1()[0]) || keyword._1() == null) && field._0() != null) {
      fieldFound(field._0(), field._1());
      field();
      return true;
    } else if (keyword._0() != null) {
      fieldValueFound(keyword._0(), keyword._1());
      fieldValue();
      return true;
    }
    return false;
  }

  /**
   * The field cell spans the matched words and records the command type under which the field
   * appeared.
   */
  private void fieldFound(BaseFieldNode field, int[] index) {
    currentField = field.getField();
    currentFieldCell = new FieldCell(currentToken, index[0] - 1, currentCommandType, currentField);
    currentToken = index[0];
  }

  /**
   * The index array is returned even when nothing matched, and then still holds currentToken.
   * data.min picks one node when several fields share the matched words.
   */
  Tuples._2<BaseFieldNode, int[]> getFieldIfExist() {
    int[] index = {currentToken};
    Iterable<BaseFieldNode> fieldNodes = getDeepestValue(PrefixTrees.getCategoryTree(prefixGarden), tokens, index, fieldPredicate);
    BaseFieldNode f = data.min("CATEGORY", fieldNodes);
    return MultiTuple.<BaseFieldNode,int[]>from(f, index);
  }

  /**
   * Unlike tryFieldNameOrFieldValue, this does not call fieldValue(); the FIELD_VALUE state builds
   * the command itself.
   */
  boolean tryFieldValue() {
    Tuples._2<ICommandExecutorFactory, int[]> pair = getFieldValueIfExists();
    if (pair._0() != null) {
      fieldValueFound(pair._0(), pair._1());
      return true;
    }
    return false;
  }

  /**
   * Searches every tree of the WORK field, so both dates and periods can match; no predicate is
   * applied.
   */
  boolean tryWorkDateOrDurationValue() {
    return tryWorkDurationFieldValue(PredefinedField.WORK.getTreeKeys());
  }

  boolean tryWorkDurationValue() {
    return tryWorkDurationFieldValue(PERIOD_TREE_KEY_SEQ);
  }

  /**
   * With a null predicate every value in the tree counts as a match.
   */
  boolean tryWorkDurationFieldValue(Iterable<String> trees) {
    Tuples._2<ICommandExecutorFactory, int[]> pair = getFieldValueIfExists(trees, null);
    if (pair._0() != null) {
      workItemFieldValueFound(pair._0(), pair._1(), trees);
      return true;
    }
    return false;
  }

  boolean isStarUnstar() {
    return PredefinedField.STAR.equals(currentField) || (currentCommandType != null && PredefinedCommandType.unstar.equals(currentCommandType.getPredefinedCommandType()));
  }

  boolean isWorkField() {
    return PredefinedField.WORK.equals(currentField);
  }

  /**
   * Issue IDs come from the "ISSUE_ID" tree, filtered by hasIssuePermissionPredicate. A linked
   * cell also carries the link prototype and direction of currentLinkType, which must then be set.
   */
  boolean tryIssueId(boolean linked) {
    int[] index = {currentToken};
    PrefixIterable<IFieldValue> tree = MapSequence.fromMap(prefixGarden).get("ISSUE_ID");
    IFieldValue i = ListSequence.<IFieldValue>fromList(getDeepestValue(tree, tokens, index, hasIssuePermissionPredicate)).first();
    if (i != null) {
      int endToken = index[0] - 1;
      currentIssueIdCell = (linked ? new LinkedIssueIdCell(currentToken, endToken, i, currentLinkType.getLinkPrototype(), currentLinkType.getOuward()) : new AnyIssueIdCell(currentToken, endToken, i));
      currentToken = index[0];
      return true;
    }
    return false;
  }

  /**
   * The work-item-type tree is filtered by a predicate that WorkTypeFieldValue builds from the
   * context. The matched words become a WorkTypeCell.
   */
  boolean tryWorkItemType() {
    Tuples._2<ICommandExecutorFactory, int[]> pair = getFieldValueIfExists(Sequence.singleton("WORK_ITEM_TYPES"), WorkTypeFieldValue.createPredicate(context));
    ICommandExecutorFactory i = pair._0();
    int[] index = pair._1();
    if (i != null) {
      currentCommandFactory = i;
      currentFieldValueCell = new WorkTypeCell(currentToken, index[0] - 1, Sequence.<String>singleton("WORK_ITEM_TYPES"));
      currentToken = index[0];
      return true;
    }
    return false;
  }

  Tuples._2<ICommandExecutorFactory, int[]> getFieldValueIfExists() {
    // Before any field is chosen, every filter tree is searched, so a bare value can name its
    // field implicitly.
    Iterable<String> treeKeys = (currentField != null ? currentField.getCommandTreeKeys() : data.getFilterTrees());
    return getFieldValueIfExists(treeKeys, this.keywordPredicate);
  }

  /**
   * Each tree is searched from currentToken, and the tree whose match ends furthest wins. Because
   * the comparison is strict, an equal end keeps the earlier tree. Example: tree A matching up to
   * index 5 and tree B up to index 7 gives B with index 7. When nothing matches, both tuple parts
   * are null.
   */
  Tuples._2<ICommandExecutorFactory, int[]> getFieldValueIfExists(Iterable<String> treeKeys, @Nullable IPredicate predicate) {
    final int[] index = new int[1];
    int longest = this.currentToken;
    ICommandExecutorFactory globalFactory = null;
    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      index[0] = currentToken;
      PrefixIterable<ICommandExecutorFactory> tree = MapSequence.fromMap(this.prefixGarden).get(treeKey);
      ICommandExecutorFactory localFactory = ListSequence.<ICommandExecutorFactory>fromList(getDeepestValue(tree, this.tokens, index, predicate)).first();
      if (localFactory != null && index[0] > longest) {
        longest = index[0];
        globalFactory = localFactory;
      }
    }
    if (globalFactory != null) {
      index[0] = longest;
      return MultiTuple.<ICommandExecutorFactory,int[]>from(globalFactory, index);
    } else {
      return MultiTuple.<ICommandExecutorFactory,int[]>from(null, null);
    }
  }

  /**
   * Walks the tree one word at a time from start[0] and stops at the first word the tree cannot
   * follow, remembering the last word whose node had values passing the predicate. Example: tokens
   * "in", " ", "progress" with values after "in" and after "progress" give index 2 and set
   * start[0] to 3. If "progress" failed, the result falls back to "in" with start[0] at 1. Without
   * a match it returns null and start[0] is left unchanged.
   */
  private <T> List<T> getDeepestValue(PrefixIterable<T> tree, List<Word> tokens, int[] start, @Nullable IPredicate predicate) {
    List<T> lastValues = null;
    int lastValueIndex = -1;
    PrefixIterator<T> iterator = tree.prefixIterator();
    for (int i = start[0]; i < tokens.size(); i++) {
      boolean exists = iterator.move(new CharSequenceIterable(tokens.get(i).getWord()));
      if (!exists) {
        break;
      }
      List<T> values = Sequence.fromIterable(iterator.getValues(predicate)).toListSequence();
      if (ListSequence.fromList(values).isNotEmpty()) {
        lastValues = values;
        lastValueIndex = i;
      }
    }
    if (lastValues != null) {
      start[0] = lastValueIndex + 1;
    }
    return lastValues;
  }

  /**
   * The value cell spans the matched words, and currentToken moves just past them.
   */
  void fieldValueFound(ICommandExecutorFactory factory, int[] index) {
    currentCommandFactory = factory;
    currentFieldValueCell = new FieldValueCell(currentToken, index[0] - 1, currentCommandType, currentField);
    currentToken = index[0];
  }

  /**
   * Same as fieldValueFound, but the cell records the tree keys that were searched.
   */
  void workItemFieldValueFound(ICommandExecutorFactory fieldValue, int[] index, Iterable<String> trees) {
    currentCommandFactory = fieldValue;
    currentFieldValueCell = new WorkItemDateOrDurationCell(currentToken, index[0] - 1, trees);
    currentToken = index[0];
  }

  /**
   * Builds a command with no executor from the cells gathered so far, then clears the per-command
   * state.
   */
  void createEmptyCommand() {
    Command c = new Command(commandList, null, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell);
    commandList.addCommand(c);
    reset();
  }

  void createCommandFromExecutor(ICommandExecutor executor) {
    Command c = new Command(commandList, executor, currentCommandTypeCell);
    commandList.addCommand(c);
    reset();
  }

  /**
   * Records beforehand whether this command adds a tag, so that following unknown words can extend
   * the tag name. Star and unstar force the STAR field before the factory creates the executor.
   * currentCommandFactory must be non-null here.
   */
  void createCommand() {
    hasAddTagCommandAtTheEnd = currentCommandIsAddTag();
    if (isStarUnstar()) {
      currentField = PredefinedField.STAR;
    }
    ICommand command = new Command(commandList, currentCommandFactory.create(commandList, (currentCommandType == null ? null : currentCommandType.getPredefinedCommandType()), this.currentField, this.context), currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell);
    this.commandList.addCommand(command);
    this.reset();
  }

  /**
   * True for "add" with the tag field, or for the tag field with no command type at all.
   */
  boolean currentCommandIsAddTag() {
    return (isCurrentPredefinedCommand(PredefinedCommandType.add) || currentCommandType == null) && isCurrentField(PredefinedField.TAG);
  }

  /**
   * An executor is created only when the issue ID resolved to an issue. Otherwise the command
   * keeps its cells without one. This variant takes the link from currentCommandType.
   */
  void createLinkCommand() {
    ICommandExecutor executor = null;
    if (!(EntityOperations.equals(currentIssueIdCell.getIssue(), null))) {
      executor = new LinkCommandExecutor(context, currentCommandType.getLinkPrototype(), currentCommandType.getOuward(), this.currentIssueIdCell.getIssue());
    }
    Command c = new Command(commandList, executor, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, currentIssueIdCell);
    commandList.addCommand(c);
    reset();
  }

  /**
   * Same as createLinkCommand, but the link comes from the link type matched after the command
   * type.
   */
  void createAddLinkCommand() {
    ICommandExecutor executor = null;
    if (!(EntityOperations.equals(currentIssueIdCell.getIssue(), null))) {
      executor = new LinkCommandExecutor(context, currentLinkType.getLinkPrototype(), currentLinkType.getOuward(), this.currentIssueIdCell.getIssue());
    }
    Command c = new Command(commandList, executor, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, currentIssueIdCell);
    commandList.addCommand(c);
    reset();
  }

  /**
   * Same as createAddLinkCommand, but the executor removes the link instead of adding it.
   */
  void createRemoveLinkCommand() {
    ICommandExecutor executor = null;
    if (!(EntityOperations.equals(currentIssueIdCell.getIssue(), null))) {
      executor = new RemoveLinkCommandExecutor(context, currentLinkType.getLinkPrototype(), currentLinkType.getOuward(), this.currentIssueIdCell.getIssue());
    }
    Command c = new Command(commandList, executor, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentFieldValueCell, currentIssueIdCell);
    commandList.addCommand(c);
    reset();
  }

  /**
   * A word after the tag field that matches no existing value becomes a new tag, named by the
   * exact substring of the original text that the word covers. Only that one word is consumed;
   * reset() leaves currentToken alone, so the increment after it still applies.
   */
  void createNewTagCommand() {
    hasAddTagCommandAtTheEnd = true;
    AddNewTagCommandExecutor executor = new AddNewTagCommandExecutor(this.commandList.getText().substring(tokens.get(currentToken).getStartOffset(), tokens.get(currentToken).getEndOffset()));
    FieldValueCell cell = new FieldValueCell(currentToken, currentToken, currentCommandType, currentField);
    ICommand c = new Command(commandList, executor, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, cell);
    this.commandList.addCommand(c);
    this.reset();
    currentToken++;
  }

  /**
   * First removes trailing commands that have no executor, such as space commands. A command with
   * an executor must remain, or the loop cannot stop. The tag name is then rebuilt from the start
   * of that command's last cell to the end of the current word, or to the end of the text when the
   * current word is the last. Example: in "tag foo bar", "foo" is at offset 4, and "bar" is the
   * last word, so the new name is substring(4, 11), which is "foo bar".
   */
  void updateLastTagCommand() {
    ICell lastCell = commandList.getLastCell();
    while (lastCell.getCommand().getCommandExecutor() == null) {
      commandList.removeCommand(lastCell.getCommand());
      lastCell = commandList.getLastCell();
    }
    ICommand command = lastCell.getCommand();
    int startToken = command.getLastCell().getStartToken();
    int endStringPosition;
    if (this.currentToken < this.tokens.size() - 1) {
      endStringPosition = this.tokens.get(this.currentToken).getEndOffset();
    } else {
      endStringPosition = this.commandList.getText().length();
    }
    AddNewTagCommandExecutor executor = new AddNewTagCommandExecutor(this.commandList.getText().substring(this.tokens.get(startToken).getStartOffset(), endStringPosition));
    AbstractTokensCell firstCell = castIfInstance(Sequence.fromIterable(command.getCells()).first(), AbstractTokensCell.class);
    // Keeps the command type of the tag command's first cell; when that cell carries none, an
    // "add" type is assumed.
    CommandType commandType = (firstCell == null ? new CommandType(PredefinedCommandType.add) : firstCell.commandType);
    FieldValueCell newCell = new FieldValueCell(startToken, currentToken, commandType, command.getCommandExecutor().getField());
    ICell[] cells = Sequence.<ICell>fromIterable(command.getCells()).toGenericArray(ICell.class);
    // Only the last cell is replaced, so the command-type and field cells stay as they were, and
    // the value cell widens to cover the added words.
    cells[cells.length - 1] = newCell;
    ICommand newCommand = new Command(commandList, executor, cells);
    commandList.removeCommand(command);
    this.commandList.addCommand(newCommand);
    this.reset();
    currentToken++;
  }

  /**
   * Everything from currentToken to the end of the text becomes the trimmed description. The
   * description cell starts at the first word that is not blank. A description made only of spaces
   * has no cell, but an empty string still reaches the executor. This does not call reset(); its
   * callers enter START afterwards.
   */
  void createAddWorkItemCommand() {
    String description = (currentToken < tokens.size() ? trimOrNull(commandList.getText().substring(tokens.get(currentToken).getStartOffset())) : null);
    ICommandExecutor executor = new AddWorkItemCommandExecutor(currentWorkItemType, currentWorkDate, currentWorkDuration, description);
    WorkItemDescriptionCell descriptionCell = null;
    if (currentToken < tokens.size()) {
      int firstDescriptionToken = currentToken;
      while (firstDescriptionToken < tokens.size() && isNullOrEmpty(trimTokenOrNull(tokens.get(firstDescriptionToken).getWord()))) {
        firstDescriptionToken++;
      }
      if (firstDescriptionToken != tokens.size()) {
        descriptionCell = new WorkItemDescriptionCell(firstDescriptionToken, tokens.size() - 1);
      }
    }
    Command c = new AddWorkItemCommand(commandList, executor, currentCommandTypeCell, currentFieldCell, currentWorkTypeCell, currentWorkDateCell, currentWorkDurationCell, descriptionCell);
    commandList.addCommand(c);
    // Jumping to the end stops the token loop, so the description's words are never parsed as
    // commands.
    if (descriptionCell != null) {
      this.currentToken = tokens.size();
    }
  }

  /**
   * A period always ends the work item, so the command is built at once. The period is turned into
   * minutes with WorkTimeSettings.getMinutes, which uses the "workTimeSettings" bean.
   */
  void processWorkItemPeriod() {
    this.currentWorkDurationCell = this.currentFieldValueCell;
    Period period = ((PeriodFieldValue) this.currentCommandFactory).getFieldValue();
    this.currentWorkDuration = ((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings")).getMinutes(period, (Entity) ServiceLocator.getBean("workTimeSettings"));
    createAddWorkItemCommand();
  }

  /**
   * Stores a parsed date, not a duration: the cell becomes the work date cell, and the start of
   * the DatePeriod becomes the work date.
   */
  void processWorkItemDuration() {
    this.currentWorkDateCell = this.currentFieldValueCell;
    this.currentWorkDate = ((DatePeriod) ((DatePeriodFieldValue) this.currentCommandFactory).getFieldValue()).getFrom();
  }

  void createComment() {
    // Joins the words from commentStartToken onward into the comment text.
    AddCommentCommandExecutor c = new AddCommentCommandExecutor(Word.toString(tokens, commentStartToken), null);
    OneCellCommand oc = new OneCellCommand(commandList, new CommentCell(), c);
    commandList.addCommand(oc);
  }

  /**
   * Clears the per-command state between commands. currentToken, hasAddTagCommandAtTheEnd, the
   * work duration, the work item type and the work date and duration cells are left as they are.
   */
  void reset() {
    currentField = null;
    currentCommandType = null;
    currentLinkType = null;
    currentLinkTypeCell = null;
    currentFieldCell = null;
    currentCommandTypeCell = null;
    currentFieldValueCell = null;
    currentCommandFactory = null;
    currentIssueIdCell = null;
    currentWorkTypeCell = null;
    currentWorkDate = System.currentTimeMillis();
  }

  /**
   * A composite predefined type stands for a command plus a field, so both are set here. Parsing
   * then goes on as if that field name had been typed. currentCommandTypeCell still refers to the
   * type as it was typed.
   */
  boolean isCompositeCommandType() {
    CommandType type = currentCommandType;
    if (type.isPredefined() && type.getPredefinedCommandType().isComposite()) {
      PredefinedCommandType predefinedType = type.getPredefinedCommandType();
      this.currentCommandType = new CommandType(predefinedType.getCommand());
      this.currentField = predefinedType.getCategory();
      return true;
    }
    return false;
  }

  /**
   * Runs one step for the current state. Error branches add an error cell and return to START,
   * which clears the per-command state.
   */
  public void token() {
    switch (this.state) {
      case START:
        // Order matters here: a command type is tried before a field or value, and a tag extension
        // is tried only after both fail.
        if (isSpace()) {
          createSpace();
        } else if (tryCommandType()) {
          this.state = State.COMMAND_TYPE;
        } else if (tryFieldNameOrFieldValue()) {
          // state already advanced by field() / fieldValue()
        } else if (hasAddTagCommandAtTheEnd) {
          updateLastTagCommand();
          this.state = State.START;
          START_enter();
        } else {
          unexpectedEverything();
          this.state = State.START;
          START_enter();
        }
        break;
      case COMMAND_TYPE:
        // Consumes nothing, because the command type was consumed when START matched it; the next
        // step looks at the word that follows.
        if (tryCommentCommandType()) {
          this.state = State.START;
          START_enter();
        } else if (isCompositeCommandType()) {
          this.state = State.COLON_AFTER_FIELD_NAME;
        } else if (tryDeleteCommandType()) {
          this.state = State.START;
          START_enter();
        } else if (tryVoteCommandType()) {
          this.state = State.START;
          START_enter();
        } else if (tryUnvoteCommandType()) {
          this.state = State.START;
          START_enter();
        } else {
          this.state = State.COLON_AFTER_COMMAND_TYPE;
        }
        break;
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
        // A space leads a predefined command to its field or value, and a link command to an issue
        // ID. Anything else is an error of the kind that command expected.
        if (isSpace() && currentCommandType.isPredefined()) {
          currentToken++;
          this.state = State.FIELD_NAME_OR_FIELD_VALUE;
        } else if (isSpace() && currentCommandType.isLink()) {
          currentToken++;
          this.state = State.ISSUE_ID;
        } else if (currentCommandType.isPredefined()) {
          unexpectedFieldOrValue();
          this.state = State.START;
          START_enter();
        } else if (currentCommandType.isLink()) {
          unexpectedIssueId(false);
          this.state = State.START;
          START_enter();
        }
        break;
      case COLON_AFTER_COMMAND_TYPE:
        // A colon is accepted only after a link type; a predefined command must be followed by a
        // space.
        if (isColon() && currentCommandType.isLink()) {
          currentToken++;
          this.state = State.SPACE_AFTER_COMMAND_TYPE;
        } else if (isSpace() && currentCommandType.isPredefined()) {
          currentToken++;
          this.state = State.FIELD_NAME_OR_FIELD_VALUE;
        } else if (isSpace() && currentCommandType.isLink()) {
          currentToken++;
          this.state = State.ISSUE_ID;
        } else if (currentCommandType.isPredefined()) {
          unexpectedFieldOrValue();
          this.state = State.START;
          START_enter();
        } else if (currentCommandType.isLink()) {
          unexpectedIssueId(false);
          this.state = State.START;
          START_enter();
        }
        break;
      case SPACE_AFTER_COMMAND_TYPE:
        if (isSpace() && currentCommandType.isPredefined()) {
          currentToken++;
          this.state = State.FIELD_NAME_OR_FIELD_VALUE;
        } else if (isSpace() && currentCommandType.isLink()) {
          currentToken++;
          this.state = State.ISSUE_ID;
        } else if (currentCommandType.isPredefined()) {
          unexpectedFieldOrValue();
          this.state = State.START;
          START_enter();
        } else if (currentCommandType.isLink()) {
          unexpectedIssueId(false);
          this.state = State.START;
          START_enter();
        }
        break;
      case FIELD_NAME_OR_FIELD_VALUE:
        // After a command type, a field name or value is tried before a link type.
        if (tryFieldNameOrFieldValue()) {
          // state already advanced by field() / fieldValue()
        } else if (tryLinkType()) {
          this.state = State.COLON_AFTER_LINK_TYPE;
        } else {
          unexpectedFieldOrValue();
          this.state = State.START;
          START_enter();
        }
        break;
      case SPACE_OR_COLON_AFTER_FIELD_NAME:
        // For the work field, the flag decides whether a work item type may come before the date
        // or period.
        if (isSpace() && isWorkField() && ((PerGroupFeatureFlag) ServiceLocator.getBean("workItemTypesFeatureFlag")).isEnabled()) {
          currentToken++;
          this.state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
        } else if (isSpace() && isWorkField()) {
          currentToken++;
          this.state = State.WORK_ITEM_DATE_OR_PERIOD;
        } else if (isSpace()) {
          currentToken++;
          this.state = State.FIELD_VALUE;
        } else {
          unexpectedValueForField();
          this.state = State.START;
          START_enter();
        }
        break;
      case COLON_AFTER_FIELD_NAME:
        // The colon is optional: a space right after the field name leads to the same states as
        // the colon path does.
        if (isColon()) {
          currentToken++;
          this.state = State.SPACE_AFTER_FIELD_NAME;
        } else if (isSpace() && isWorkField() && ((PerGroupFeatureFlag) ServiceLocator.getBean("workItemTypesFeatureFlag")).isEnabled()) {
          currentToken++;
          this.state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
        } else if (isSpace() && isWorkField()) {
          currentToken++;
          this.state = State.WORK_ITEM_DATE_OR_PERIOD;
        } else if (isSpace()) {
          currentToken++;
          this.state = State.FIELD_VALUE;
        } else {
          unexpectedValueForField();
          this.state = State.START;
          START_enter();
        }
        break;
      case SPACE_AFTER_FIELD_NAME:
        if (isSpace() && isWorkField() && ((PerGroupFeatureFlag) ServiceLocator.getBean("workItemTypesFeatureFlag")).isEnabled()) {
          currentToken++;
          this.state = State.WORK_ITEM_TYPE_OR_DATE_OR_PERIOD;
        } else if (isSpace() && isWorkField()) {
          currentToken++;
          this.state = State.WORK_ITEM_DATE_OR_PERIOD;
        } else if (isSpace()) {
          currentToken++;
          this.state = State.FIELD_VALUE;
        } else {
          unexpectedValueForField();
          this.state = State.START;
          START_enter();
        }
        break;
      case COLON_OR_SPACE_AFTER_LINK_TYPE:
        // The next state depends on the outer command type, not on the link type: remove goes to
        // ISSUE_ID_TO_REMOVE and add goes to ISSUE_ID_TO_ADD.
        if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
          currentToken++;
          this.state = State.ISSUE_ID_TO_REMOVE;
        } else if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
          currentToken++;
          this.state = State.ISSUE_ID_TO_ADD;
        } else {
          unexpectedLinkedIssueId();
          this.state = State.START;
          START_enter();
        }
        break;
      case COLON_AFTER_LINK_TYPE:
        if (isColon()) {
          currentToken++;
          this.state = State.SPACE_AFTER_LINK_TYPE;
        } else if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
          currentToken++;
          this.state = State.ISSUE_ID_TO_REMOVE;
        } else if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
          currentToken++;
          this.state = State.ISSUE_ID_TO_ADD;
        } else {
          unexpectedLinkedIssueId();
          this.state = State.START;
          START_enter();
        }
        break;
      case SPACE_AFTER_LINK_TYPE:
        if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
          currentToken++;
          this.state = State.ISSUE_ID_TO_REMOVE;
        } else if (isSpace() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
          currentToken++;
          this.state = State.ISSUE_ID_TO_ADD;
        } else {
          unexpectedLinkedIssueId();
          this.state = State.START;
          START_enter();
        }
        break;
      case FIELD_VALUE:
        // An unmatched word after the tag field becomes a new tag instead of an error.
        if (tryFieldValue()) {
          createCommand();
          this.state = State.START;
          START_enter();
        } else if (currentCommandIsAddTag()) {
          createNewTagCommand();
          this.state = State.START;
          START_enter();
        } else {
          unexpectedValueForField();
          this.state = State.START;
          START_enter();
        }
        break;
      case ISSUE_ID:
        // Both the ID and a link command type are needed; an ID after a non-link type is reported
        // as an error.
        if (tryIssueId(false) && currentCommandType != null && currentCommandType.isLink()) {
          createLinkCommand();
          this.state = State.START;
          START_enter();
        } else {
          unexpectedIssueId(false);
          this.state = State.START;
          START_enter();
        }
        break;
      case ISSUE_ID_TO_ADD:
        if (tryIssueId(false) && currentLinkType != null && currentLinkType.isLink()) {
          createAddLinkCommand();
          this.state = State.START;
          START_enter();
        } else {
          unexpectedIssueId(true);
          this.state = State.START;
          START_enter();
        }
        break;
      case ISSUE_ID_TO_REMOVE:
        // Builds a linked cell, so the removed link's prototype and direction come from
        // currentLinkType.
        if (tryIssueId(true)) {
          createRemoveLinkCommand();
          this.state = State.START;
          START_enter();
        } else {
          unexpectedLinkedIssueId();
          this.state = State.START;
          START_enter();
        }
        break;
      case WORK_ITEM_TYPE_OR_DATE_OR_PERIOD:
        // Accepted input is: type, space, date, space, period; or date, space, period; or just a
        // period. A period finishes the work item, and any text after it becomes the description.
        // The second and third branches tell a date from a period by the class of the factory that
        // was just matched.
        if (tryWorkItemType()) {
          this.currentWorkItemType = ((WorkTypeFieldValue) currentCommandFactory).getFieldValue();
          this.currentWorkTypeCell = this.currentFieldValueCell;
          // After a type, a space and then a date or period must follow; a type alone is not
          // enough.
          this.state = State.SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD;
        } else if (tryWorkDateOrDurationValue() && currentCommandFactory instanceof DatePeriodFieldValue) {
          processWorkItemDuration();
          this.state = State.SPACE_BEFORE_WORK_ITEM_PERIOD;
        } else if (currentCommandFactory instanceof PeriodFieldValue) {
          processWorkItemPeriod();
          this.state = State.START;
          START_enter();
        } else {
          unexpectedWorkTypeOrDateOrPeriod();
          this.state = State.START;
          START_enter();
        }
        break;
      case SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD:
        if (isSpace()) {
          this.currentToken++;
          this.state = State.WORK_ITEM_DATE_OR_PERIOD;
        } else {
          unexpectedWorkDateOrPeriod();
          this.state = State.START;
          START_enter();
        }
        break;
      case WORK_ITEM_DATE_OR_PERIOD:
        if (tryWorkDateOrDurationValue() && currentCommandFactory instanceof DatePeriodFieldValue) {
          processWorkItemDuration();
          this.state = State.SPACE_BEFORE_WORK_ITEM_PERIOD;
        } else if (currentCommandFactory instanceof PeriodFieldValue) {
          processWorkItemPeriod();
          this.state = State.START;
          START_enter();
        } else {
          unexpectedWorkDateOrPeriod();
          this.state = State.START;
          START_enter();
        }
        break;
      case SPACE_BEFORE_WORK_ITEM_PERIOD:
        if (isSpace()) {
          currentToken++;
          this.state = State.WORK_ITEM_PERIOD;
        } else {
          unexpectedWorkPeriod();
          this.state = State.START;
          START_enter();
        }
        break;
      case WORK_ITEM_PERIOD:
        // Only a period is accepted here; a second date reports that a period is expected.
        if (tryWorkDurationValue() && currentCommandFactory instanceof PeriodFieldValue) {
          processWorkItemPeriod();
          this.state = State.START;
          START_enter();
        } else {
          unexpectedWorkPeriod();
          this.state = State.START;
          START_enter();
        }
        break;
    }
  }

  /**
   * Called right after a field name has matched; it moves from START or from
   * FIELD_NAME_OR_FIELD_VALUE to the colon-after-field state.
   */
  public void field() {
    switch (this.state) {
      case START:
        this.state = State.COLON_AFTER_FIELD_NAME;
        break;
      case FIELD_NAME_OR_FIELD_VALUE:
        this.state = State.COLON_AFTER_FIELD_NAME;
        break;
    }
  }

  /**
   * A bare value completes the command at once. Star or unstar is the exception: it still expects
   * a user login, so it goes to the field-name path.
   */
  public void fieldValue() {
    switch (this.state) {
      case START:
        if (isStarUnstar()) {
          this.state = State.COLON_AFTER_FIELD_NAME;
        } else {
          createCommand();
          this.state = State.START;
          START_enter();
        }
        break;
      case FIELD_NAME_OR_FIELD_VALUE:
        createCommand();
        this.state = State.START;
        START_enter();
        break;
    }
  }

  /**
   * Adds the error for whatever the final state still expected. In START, an error appears only
   * when no command was made at all, so empty input yields one EOF error cell anchored at index
   * -1, offset 0.
   */
  public void eof() {
    switch (this.state) {
      case START:
        if (Sequence.fromIterable(commandList.getCommands()).isEmpty()) {
          unexpectedEverything();
        }
        break;
      case COMMAND_TYPE:
        // The command-type checks are repeated here because token() never ran for COMMAND_TYPE
        // when the type was the last word. For example, "vote" on its own becomes a vote command.
        if (tryCommentCommandType() || tryDeleteCommandType() || tryVoteCommandType() || tryUnvoteCommandType()) {
          // command already created by the matching try* method
        } else {
          unexpectedFieldOrValue();
        }
        break;
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
        // A predefined command type with nothing after it adds no command and no error; only link
        // types report a missing issue ID.
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false);
        }
        break;
      case COLON_AFTER_COMMAND_TYPE:
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false);
        }
        break;
      case SPACE_AFTER_COMMAND_TYPE:
        if (currentCommandType.isLink()) {
          unexpectedIssueId(false);
        }
        break;
      case FIELD_NAME_OR_FIELD_VALUE:
        unexpectedFieldOrValue();
        break;
      case SPACE_OR_COLON_AFTER_FIELD_NAME:
        unexpectedValueForField();
        break;
      case COLON_AFTER_FIELD_NAME:
        unexpectedValueForField();
        break;
      case SPACE_AFTER_FIELD_NAME:
        unexpectedValueForField();
        break;
      case COLON_OR_SPACE_AFTER_LINK_TYPE:
        unexpectedLinkedIssueId();
        break;
      case COLON_AFTER_LINK_TYPE:
        unexpectedLinkedIssueId();
        break;
      case SPACE_AFTER_LINK_TYPE:
        unexpectedLinkedIssueId();
        break;
      case FIELD_VALUE:
        unexpectedValueForField();
        break;
      case ISSUE_ID:
        unexpectedIssueId(false);
        break;
      case ISSUE_ID_TO_ADD:
        unexpectedIssueId(true);
        break;
      case ISSUE_ID_TO_REMOVE:
        unexpectedLinkedIssueId();
        break;
      case WORK_ITEM_TYPE_OR_DATE_OR_PERIOD:
        unexpectedWorkTypeOrDateOrPeriod();
        break;
      case SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD:
        unexpectedWorkDateOrPeriod();
        break;
      case WORK_ITEM_DATE_OR_PERIOD:
        unexpectedWorkDateOrPeriod();
        break;
      case SPACE_BEFORE_WORK_ITEM_PERIOD:
        unexpectedWorkPeriod();
        break;
      case WORK_ITEM_PERIOD:
        unexpectedWorkPeriod();
        break;
    }
  }

  protected boolean isCurrentField(BaseField c) {
    return currentField == c;
  }

  protected boolean isCurrentPredefinedCommand(PredefinedCommandType c) {
    return currentCommandType != null && currentCommandType.getPredefinedCommandType() == c;
  }

  /**
   * The combined SPACE_OR_COLON_* and COLON_OR_SPACE_* states also match either of their two
   * member states, so callers can test for a group.
   */
  public boolean isInState(CommandParser.State state) {
    if (this.state == state) {
      return true;
    }
    switch (state) {
      case SPACE_OR_COLON_AFTER_COMMAND_TYPE:
        switch (this.state) {
          case COLON_AFTER_COMMAND_TYPE:
            return true;
          case SPACE_AFTER_COMMAND_TYPE:
            return true;
        }
        return false;
      case SPACE_OR_COLON_AFTER_FIELD_NAME:
        switch (this.state) {
          case COLON_AFTER_FIELD_NAME:
            return true;
          case SPACE_AFTER_FIELD_NAME:
            return true;
        }
        return false;
      case COLON_OR_SPACE_AFTER_LINK_TYPE:
        switch (this.state) {
          case COLON_AFTER_LINK_TYPE:
            return true;
          case SPACE_AFTER_LINK_TYPE:
            return true;
        }
        return false;
    }
    return false;
  }

  public CommandParser.State _state() {
    return this.state;
  }

  /**
   * Every return to START goes through this, so leaving a command always clears the per-command
   * fields.
   */
  private void START_enter() {
    this.reset();
  }

  private static boolean equalsNullSafe(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  private static boolean equalsNullSafeToken(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }

  /**
   * Returns null instead of throwing when value is not of that type; null also gives null.
   */
  private static <T> T castIfInstance(Object value, Class<T> type) {
    return (type.isInstance(value) ? type.cast(value) : null);
  }

  public static String trimOrNull(String text) {
    return (text == null ? null : text.trim());
  }

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.length() == 0;
  }

  public static String trimTokenOrNull(String text) {
    return (text == null ? null : text.trim());
  }

  /**
   * The three combined states group their colon and space members for isInState.
   */
  public enum State {
    START, 
    COMMAND_TYPE, 
    SPACE_OR_COLON_AFTER_COMMAND_TYPE, 
    COLON_AFTER_COMMAND_TYPE, 
    SPACE_AFTER_COMMAND_TYPE, 
    FIELD_NAME_OR_FIELD_VALUE, 
    SPACE_OR_COLON_AFTER_FIELD_NAME, 
    COLON_AFTER_FIELD_NAME, 
    SPACE_AFTER_FIELD_NAME, 
    COLON_OR_SPACE_AFTER_LINK_TYPE, 
    COLON_AFTER_LINK_TYPE, 
    SPACE_AFTER_LINK_TYPE, 
    FIELD_VALUE, 
    ISSUE_ID, 
    ISSUE_ID_TO_ADD, 
    ISSUE_ID_TO_REMOVE, 
    WORK_ITEM_TYPE_OR_DATE_OR_PERIOD, 
    SPACE_BEFORE_WORK_ITEM_DATE_OR_PERIOD, 
    WORK_ITEM_DATE_OR_PERIOD, 
    SPACE_BEFORE_WORK_ITEM_PERIOD, 
    WORK_ITEM_PERIOD
  }

  abstract static class BaseFieldPredicate implements IPredicate {
    /**
     * Rejects anything that is not a field node or whose alias is not usable in commands, and
     * custom fields that are not writable in the context's projects. For the project field, the
     * result of allSelectedIssues with canChangeProject decides at once, and the later checks are
     * skipped. A remove command never accepts the work field. Any command type limits the match to
     * multi-value fields, and with no command type every remaining field passes.
     */
    public boolean matches(Object it) {
      if (!(it instanceof BaseFieldNode)) {
        return false;
      }
      BaseFieldNode fieldNode = (BaseFieldNode) it;
      if (!fieldNode.getFieldAlias().isCommand()) {
        return false;
      }
      CustomFieldNode customFieldNode = CommandParser.BaseFieldPredicate.castIfInstance(fieldNode, CustomFieldNode.class);
      if (customFieldNode != null) {
        if (!(customFieldNode.isWriteAccessibleInProjects(getContext()))) {
          return false;
        }
      }
      if (fieldNode.getField() == PredefinedField.PROJECT) {
        return getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity it) {
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).canChangeProject(it);
          }
        });
      }
      if (getCommandType() == PredefinedCommandType.remove && fieldNode.getField() == PredefinedField.WORK) {
        return false;
      }
      if (getCommandType() != null) {
        return fieldNode.getField().isMultivalue();
      }
      return true;
    }

    public abstract PredefinedCommandType getCommandType();

    public abstract Context getContext();

    private static <T> T castIfInstance(Object value, Class<T> type) {
      return (type.isInstance(value) ? type.cast(value) : null);
    }
  }

  /**
   * Reads the command type and context from the live parser each time it is asked.
   */
  static class FieldPredicate extends CommandParser.BaseFieldPredicate {
    private CommandParser cp;

    FieldPredicate(CommandParser cp) {
      this.cp = cp;
    }

    public PredefinedCommandType getCommandType() {
      return (cp.currentCommandType == null ? null : cp.currentCommandType.getPredefinedCommandType());
    }

    public Context getContext() {
      return cp.context;
    }
  }

  /**
   * Holds a fixed context and command type, so it can filter fields without a running parser.
   */
  static class SuggestFieldPredicate extends CommandParser.BaseFieldPredicate {
    private PredefinedCommandType type;
    private Context context;

    SuggestFieldPredicate(Context context, PredefinedCommandType type) {
      this.type = type;
      this.context = context;
    }

    public PredefinedCommandType getCommandType() {
      return type;
    }

    public Context getContext() {
      return context;
    }
  }

  abstract static class BaseFieldValuePredicate implements IPredicate {
    abstract public BaseField getField();

    abstract public boolean onlyPrimary();

    abstract public boolean isSuggest();

    abstract public PredefinedCommandType getCommandType();

    abstract public Context getContext();

    abstract public ICommandList getCommandList();

    /**
     * BaseFieldValues are first filtered by the primary and suggest flags. A match must also be an
     * ICommandExecutorFactory able to create an executor for the list, command type, field and
     * context; any other object is rejected.
     */
    public boolean matches(Object it) {
      if (it instanceof BaseFieldValue) {
        BaseFieldValue baseFieldValue = (BaseFieldValue) it;
        if ((onlyPrimary() && !(baseFieldValue.isPrimary())) || (isSuggest() && !(baseFieldValue.shouldSuggest()))) {
          return false;
        }
      }
      if (it instanceof ICommandExecutorFactory) {
        ICommandExecutorFactory commandFactory = (ICommandExecutorFactory) it;
        return commandFactory.canCreateExecutor(getCommandList(), getCommandType(), getField(), getContext());
      }
      return false;
    }
  }

  /**
   * During parsing, only primary values match, and the suggest flag is ignored.
   */
  static class FieldValuePredicate extends CommandParser.BaseFieldValuePredicate {
    private CommandParser cp;

    FieldValuePredicate(CommandParser cp) {
      this.cp = cp;
    }

    public BaseField getField() {
      return cp.currentField;
    }

    public boolean onlyPrimary() {
      return true;
    }

    public boolean isSuggest() {
      return false;
    }

    public PredefinedCommandType getCommandType() {
      return (cp.currentCommandType == null ? null : cp.currentCommandType.getPredefinedCommandType());
    }

    public Context getContext() {
      return cp.context;
    }

    public ICommandList getCommandList() {
      return cp.commandList;
    }
  }

  /**
   * Accepts non-primary values too, but only those marked for suggestion, using fixed context,
   * type, field and list.
   */
  static class SuggestFieldValuePredicate extends CommandParser.BaseFieldValuePredicate {
    private Context ctx;
    private PredefinedCommandType type;
    private BaseField field;
    private ICommandList commandList;

    SuggestFieldValuePredicate(Context ctx, PredefinedCommandType type, BaseField field, ICommandList commandList) {
      this.ctx = ctx;
      this.type = type;
      this.field = field;
      this.commandList = commandList;
    }

    public boolean onlyPrimary() {
      return false;
    }

    public BaseField getField() {
      return field;
    }

    public PredefinedCommandType getCommandType() {
      return type;
    }

    public Context getContext() {
      return ctx;
    }

    public ICommandList getCommandList() {
      return commandList;
    }

    public boolean isSuggest() {
      return true;
    }
  }
}
