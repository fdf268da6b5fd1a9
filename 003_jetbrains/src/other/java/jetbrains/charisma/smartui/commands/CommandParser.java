/*
 * Turns a free-text command into a list of command objects for issues by splitting the lower-cased
 * text into word tokens and running a state machine over them. parse() calls token() once per step
 * until every token is consumed, then eof() closes whatever command is half-built. Each state
 * tries lookups in the prefix trees of prefixGarden, such as command types, categories, keywords
 * and issue ids, through getDeepestValue. It stores what it matches in the current* fields, and
 * the create*Command methods fold those into a Command that is added to commandList. Input that
 * fits nowhere becomes an unexpected cell, and that cell absorbs the tokens that follow it. After
 * the first newline, the rest of the text is collected as a comment, which is added when eof()
 * runs.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistent.IssueStateImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.Contextual;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectContextual;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.runtime.BaseLanguageUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.OrPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

import org.apache.commons.lang.ObjectUtils;

public class CommandParser implements ICommandParser {
  /**
   * Words of the lower-cased command; token() compares whole tokens with " " and "\n", so spaces
   * and line breaks are expected here as tokens of their own.
   */
  List<Word> tokens;

  /**
   * Prefix trees by key; "STATE" and "ISSUE_ID" are read directly, and the others are reached
   * through KeyWordBundle.
   */
  Map<String, PrefixIterable> prefixGarden;
  /**
   * The keyword and field predicates read this parser's current fields each time they run, so the
   * values they let through depend on the state at lookup time.
   */
  IPredicate keywordPredicate;
  IPredicate fieldPredicate;
  IPredicate<ProjectContextual> issueIdPredicate;
  IPredicate everythingPredicate;

  /**
   * Index of the next unconsumed token; parse() loops until it reaches tokens.size(), so each step
   * has to consume tokens or move to a state that will.
   */
  int currentToken = 0;
  /**
   * Pieces of the command being assembled; reset() clears all of them, and START_enter() calls
   * reset() on every return to START.
   */
  CommandType currentCommandType;
  CommandType currentLinkType;
  CommandTypeCell currentCommandTypeCell;
  CommandTypeCell currentLinkTypeCell;
  BaseField currentField;
  CategoryCell currentFieldCell;
  ICommandExecutorFactory currentExecutorFactory;
  KeywordCell currentKeywordCell;
  IIssueIdCell currentIssueIdCell;
  ICommandList commandList;

  Context context;

  // index of the first token of the trailing comment text
  int commentStartToken;

  /**
   * The parser starts in START with every current* field empty.
   */
  public CommandParser() {
    state = State.START;
    START_enter();
  }

  /**
   * With no context, an empty CommandList is returned without tokenizing; otherwise the context's
   * activity is switched to PARSING_COMMAND for the parse and then set back to its previous value.
   */
  public ICommandList parse(Map<String, PrefixIterable> prefixGarden, String command, Context ctx) {
    if (ctx == null) return new CommandList(command, prefixGarden, ctx);

    Context.Activity oldActivity = ctx.getCurrentActivity();
    ctx.setCurrentActivity(Context.Activity.PARSING_COMMAND);

    init(prefixGarden, command, ctx);
    parse();

    ctx.setCurrentActivity(oldActivity);

    return commandList;
  }

  /**
   * A null command is parsed as empty text; commandList receives the command as passed, while the
   * tokens come from its lower-cased copy, so tree lookups only see lower-case words.
   */
  private void init(Map<String, PrefixIterable> prefixGarden, String command, Context ctx) {
    if (command == null) command = "";

    this.prefixGarden = prefixGarden;
    this.context = ctx;
    commandList = new CommandList(command, prefixGarden, ctx);
    keywordPredicate = new KeywordPredicate(this);
    fieldPredicate = new CategoryPredicate(this);
    issueIdPredicate = new IssueIdPredicate(ctx);
    everythingPredicate = new OrPredicate(keywordPredicate, fieldPredicate);
    tokens = Tokenizer.toWords(command.toLowerCase(), false, false);
  }

  /**
   * The loop only checks the token count; token() itself moves currentToken forward, and eof()
   * then reports or finishes the state left at the end.
   */
  private void parse() {
    while (currentToken < tokens.size())
      token();
    eof();
  }

  /**
   * Precondition: currentToken < tokens.size(), which holds inside the parse() loop.
   */
  String getCurrent() {
    return tokens.get(currentToken).getWord();
  }

  /**
   * A space after an error run is absorbed into that UnexpectedCell, so the error covers the whole
   * run; otherwise it becomes its own one-cell command. One token is consumed either way.
   */
  void createSpace() {
    ICell lastCell = commandList.getLastCell();
    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      SpaceCell sc = new SpaceCell(tokens, currentToken, context, currentCommandType, currentField);
      OneCellCommand c = new OneCellCommand(commandList, sc, null);
      commandList.addCommand(c);
    }
    currentToken++;
  }


  /**
   * At end of input the error is placed at the end offset of the last token, or at offset 0 when
   * there are no tokens; otherwise it starts at the current token.
   */
  private AbstractCell createUnexpectedCell(String whatIsExpected, boolean needSuggest) {
    AbstractCell errorCell;

    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedEofCell(tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), context, currentCommandType, currentField, whatIsExpected, needSuggest);
    } else {
      errorCell = new UnexpectedCell(tokens, currentToken, context, currentCommandType, currentField, whatIsExpected, needSuggest);
    }

    return errorCell;
  }

  /**
   * Nothing usable was parsed, so the error cell takes the command-type slot; the Command
   * arguments are, in order: command type, link type, category, keyword, issue id and executor.
   */
  void unexpectedEverything(boolean afterSpace) {
    ICell lastCell = commandList.getLastCell();

    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      commandList.addCommand(new Command(commandList, createUnexpectedCell("unknown command", afterSpace), null, null, null, null, null));
    }

    currentToken++;
  }

  /**
   * Here the error cell fills the category slot, after whatever command-type and link-type cells
   * were already matched.
   */
  void unexpectedCategoryOrKeyword(boolean afterSpace) {
    ICell lastCell = commandList.getLastCell();

    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      commandList.addCommand(
          new Command(commandList,
              currentCommandTypeCell,
              currentLinkTypeCell,
              createUnexpectedCell("category or keyword expected", afterSpace),
              null, null, null));
    }

    currentToken++;
  }

  /**
   * The error fills the keyword slot; currentField must be set, which holds in the states that
   * call this, because they are only reached after tryField succeeded.
   */
  void unexpectedKeywordInCategory(boolean afterSpace) {
    ICell lastCell = commandList.getLastCell();

    if (lastCell instanceof UnexpectedCell) {
      ((UnexpectedCell) lastCell).getOneMoreToken();
    } else {
      commandList.addCommand(
          new Command(commandList,
              currentCommandTypeCell,
              currentLinkTypeCell,
              currentFieldCell,
              createUnexpectedCell(currentField.getPresentation() + " expected", afterSpace),
              null, null));
    }

    currentToken++;
  }

  /**
   * afterAdd selects the link type from "add <link type>" instead of the command type, both for
   * the error cell and for the first cell of the Command. At end of input a new eof cell is always
   * made; otherwise a trailing UnexpectedIssueIdCell is extended by one token and no new command
   * is added.
   */
  void unexpectedIssueId(boolean afterSpace, boolean afterAdd) {
    AbstractCell errorCell = null;

    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedIssueIdEofCell(tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), context, afterAdd ? currentLinkType : currentCommandType, currentField, "issue id expected", afterSpace);
    } else {
      ICell lastCell = commandList.getLastCell();
      if (lastCell instanceof UnexpectedIssueIdCell) {
        ((UnexpectedIssueIdCell) lastCell).getOneMoreToken();
      } else {
        errorCell = new UnexpectedIssueIdCell(tokens, currentToken, context, afterAdd ? currentLinkType : currentCommandType, currentField, "issue id expected", afterSpace);
      }
    }

    if (errorCell != null) {
      commandList.addCommand(
          new Command(commandList,
              afterAdd ? currentLinkTypeCell : currentCommandTypeCell,
              currentLinkTypeCell,
              currentFieldCell,
              currentKeywordCell,
              errorCell, null));
    }

    currentToken++;
  }

  /**
   * Same scheme as unexpectedIssueId, but the error cells describe an issue id for the current
   * link type, and the first slot keeps the command-type cell.
   */
  void unexpectedLinkedIssueId(boolean afterSpace) {
    AbstractCell errorCell = null;

    if (currentToken >= tokens.size()) {
      errorCell = new UnexpectedLinkedIssueIdEofCell(tokens.isEmpty() ? 0 : ListSequence.fromList(tokens).last().getEndOffset(), context, currentLinkType, currentField, "issue id expected", afterSpace);
    } else {
      ICell lastCell = commandList.getLastCell();
      if (lastCell instanceof UnexpectedIssueIdCell) {
        ((UnexpectedIssueIdCell) lastCell).getOneMoreToken();
      } else {
        errorCell = new UnexpectedLinkedIssueIdCell(tokens, currentToken, context, currentLinkType, currentField, "issue id expected", afterSpace);
      }
    }

    if (errorCell != null) {
      commandList.addCommand(
          new Command(commandList,
              currentCommandTypeCell,
              currentLinkTypeCell,
              currentFieldCell,
              currentKeywordCell,
              errorCell, null));
    }

    currentToken++;
  }

  /**
   * Finds the longest command type starting at currentToken. On a match, the cell spans
   * currentToken to index[0]-1 and currentToken moves to index[0]. The result is true whenever
   * currentCommandType is set, even if it was set earlier and this lookup matched nothing.
   */
  boolean tryCommandType() {
    int[] index = {currentToken};
    PrefixIterable<CommandType> tree = KeyWordBundle.getCommandsTree(prefixGarden);
    CommandType ct = (CommandType) Sequence.fromIterable(getDeepestValue(tree, tokens, index, null)).first();
    if (ct != null) {
      currentCommandType = ct;
      currentCommandTypeCell = new CommandTypeCell(tokens, currentToken, index[0] - 1, context);
      currentToken = index[0];
    }
    return currentCommandType != null;
  }

  /**
   * Accepts the longest command-type match only if it is a link type, so it fills the link fields
   * without touching currentCommandType.
   */
  boolean tryLinkType() {
    int[] index = {currentToken};
    PrefixIterable<CommandType> tree = KeyWordBundle.getCommandsTree(prefixGarden);
    CommandType ct = (CommandType) Sequence.fromIterable(getDeepestValue(tree, tokens, index, null)).first();
    if (ct != null && ct.isLink()) {
      currentLinkType = ct;
      currentLinkTypeCell = new CommandTypeCell(tokens, currentToken, index[0] - 1, context);
      currentToken = index[0];
    }
    return currentLinkType != null;
  }

  /**
   * A matched command type stays stored and its tokens stay consumed even when it is not the
   * comment type; only the comment type produces a command here, one without an executor.
   */
  boolean tryCommentCommandType() {
    if (tryCommandType() && currentCommandType.isPredefined() && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.comment) {
      createEmptyCommand();
      return true;
    }
    return false;
  }

  /**
   * Longest category match filtered by fieldPredicate; like tryCommandType, it returns true
   * whenever currentField is already set.
   */
  boolean tryField() {
    int[] index = {currentToken};
    BaseFieldNode f = (BaseFieldNode) Sequence.fromIterable(getDeepestValue(KeyWordBundle.getCategoryTree(prefixGarden), tokens, index, fieldPredicate)).first();
    if (f != null) {
      currentField = f.getCategory();
      currentFieldCell = new CategoryCell(tokens, currentToken, index[0] - 1, context, currentCommandType);
      currentToken = index[0];
    }
    return currentField != null;
  }

  /**
   * Looks up the keyword in the "STATE" tree and succeeds only for the factory whose filter value
   * is the DUPLICATE state. It records the keyword cell but not currentExecutorFactory, because
   * the command is built later from the issue id.
   */
  boolean tryDuplicate() {
    int[] index = {currentToken};
    PrefixIterable<ICommandExecutorFactory> tree = (PrefixIterable) MapSequence.fromMap(prefixGarden).get("STATE");
    ICommandExecutorFactory factory = (ICommandExecutorFactory) Sequence.fromIterable(getDeepestValue(tree, tokens, index, keywordPredicate)).first();
    if (factory != null && isDuplicateFactory(factory)) {
      currentKeywordCell = new KeywordCell(tokens, currentToken, index[0] - 1, context, currentCommandType, currentField);
      currentToken = index[0];
      return true;
    }
    return false;
  }

  /**
   * Resolves an issue id from the "ISSUE_ID" tree; only values that are also IFilterField are
   * accepted. linked selects a cell tied to currentLinkType and its direction.
   */
  boolean tryIssueId(boolean linked) {
    int[] index = {currentToken};
    PrefixIterable<Contextual> tree = (PrefixIterable) MapSequence.fromMap(prefixGarden).get("ISSUE_ID");
    Contextual i = (Contextual) Sequence.fromIterable(getDeepestValue(tree, tokens, index, issueIdPredicate)).first();
    if (i instanceof IFilterField) {
      // The cell end is index[0] unless the match ran to the last token. Example: with 5 tokens, a
      // match over 2..3 gives index 4 and end 4, which includes the next token, while a match over
      // 2..4 gives index 5 and end 4.
      int endToken = index[0] >= tokens.size() ? index[0] - 1 : index[0];
      currentIssueIdCell = linked
          ? new LinkedIssueIdCell(tokens, currentToken, endToken, context, (IFilterField) i, currentLinkType.getIssueLinkType(), currentLinkType.getOuward())
          : new AnyIssueIdCell(tokens, currentToken, endToken, context, (IFilterField) i);
      currentToken = index[0];
      return true;

    }
    return false;
  }

  /**
   * Tries every tree for the current category, or the filter trees when there is none, each from
   * currentToken, and keeps the factory with the strictly longest match. Example: tree A reaching
   * index 4 and tree B reaching index 6 gives B; on equal length the earlier tree wins.
   */
  boolean tryKeyword() {
    int[] index = new int[1];
    Iterable<String> treeKeys = currentField == null ? KeyWordBundle.FILTER_TREES : currentField.getTreeKeys();
    int longest = currentToken;
    ICommandExecutorFactory globalFactory = null;
    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      index[0] = currentToken;
      PrefixIterable<ICommandExecutorFactory> tree = (PrefixIterable) MapSequence.fromMap(prefixGarden).get(treeKey);
      ICommandExecutorFactory localFactory = (ICommandExecutorFactory) Sequence.fromIterable(getDeepestValue(tree, tokens, index, keywordPredicate)).first();
      if (localFactory != null && index[0] > longest) {
        longest = index[0];
        globalFactory = localFactory;
      }
    }
    if (globalFactory != null) {
      index[0] = longest;
      keywordFound(globalFactory, index);
      return true;
    }
    return false;
  }

  /**
   * The iterator descends one token at a time and remembers the last depth at which the filtered
   * values were non-empty; the walk stops at the first token with no path. Example: start 2,
   * values after tokens 2 and 4, no path at 5, so start becomes 5 and the values at token 4 are
   * returned. With no values at all, start is left unchanged and null is returned.
   */
  private <T> Iterable<T> getDeepestValue(PrefixIterable<T> tree, List<Word> trokens, int[] start, IPredicate predicate) {
    Iterable<T> lastValues = null;
    int lastValueIndex = -1;
    PrefixIterator<T> iterator = tree.prefixIterator();
    for (int i = start[0]; i < trokens.size(); i++) {
      boolean exists = iterator.move(new CharSequenceIterable(trokens.get(i).getWord()));
      if (!exists) {
        break;
      }
      Iterable<T> values = iterator.getValues(predicate);
      if (Sequence.fromIterable(values).isNotEmpty()) {
        lastValues = values;
        lastValueIndex = i;
      }
    }
    if (Sequence.fromIterable(lastValues).isNotEmpty()) start[0] = lastValueIndex + 1;
    return lastValues;
  }

  /**
   * The keyword cell spans from currentToken to the last matched token, index[0]-1, before
   * currentToken jumps past the match.
   */
  void keywordFound(ICommandExecutorFactory factory, int[] index) {
    currentExecutorFactory = factory;
    currentKeywordCell = new KeywordCell(tokens, currentToken, index[0] - 1, context, currentCommandType, currentField);
    currentToken = index[0];
  }

  /**
   * Builds a command from the matched cells with no issue cell and no executor, then clears them
   * for the next command.
   */
  void createEmptyCommand() {
    ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, null, null);
    commandList.addCommand(c);
    reset();
  }

  /**
   * Precondition: currentExecutorFactory is set, which callers ensure by calling this only after
   * tryKeyword succeeds. The factory gets the predefined type of the command type, or null when
   * there is no command type.
   */
  void createCommand() {
    ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, null,
        currentExecutorFactory.create(
            commandList,
            currentCommandType == null ? null : currentCommandType.getPredefinedCommandType(),
            currentField,
            context));
    if (c != null) {
      commandList.addCommand(c);
    }
    reset();
  }

  /**
   * The command is added even when the issue id did not resolve to an issue; in that case it has
   * no executor but keeps its issue-id cell.
   */
  void createDuplicateCommand() {
    DuplicateCommandExecutor executor = null;

    if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
      // The last argument tells the executor whether the context holds PRIVATE_UPDATE_ISSUE for
      // the projects of the selected issues.
      executor = new DuplicateCommandExecutor(context, currentIssueIdCell.getIssue(), true, context.hasPermissionForSelectedIssuesProjects(PermissionImpl.PRIVATE_UPDATE_ISSUE));
    }

    Command c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, currentIssueIdCell, executor);
    commandList.addCommand(c);

    reset();
  }

  /**
   * For a link command type, the duplicate link goes to DuplicateCommandExecutor and every other
   * link type goes to LinkCommandExecutor, both using the direction from getOuward().
   */
  void createLinkCommand() {
    ICommandExecutor executor = null;

    if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
      if (EntityOperations.equals(currentCommandType.getIssueLinkType(), IssueLinkTypeImpl.getDuplicateLink())) {
        executor = new DuplicateCommandExecutor(context, currentIssueIdCell.getIssue(), currentCommandType.getOuward(), context.hasPermissionForSelectedIssuesProjects(PermissionImpl.PRIVATE_UPDATE_ISSUE));
      } else {
        executor = new LinkCommandExecutor(context, currentCommandType.getIssueLinkType(), currentCommandType.getOuward(), currentIssueIdCell.getIssue());
      }
    }

    Command c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, currentIssueIdCell, executor);
    commandList.addCommand(c);

    reset();
  }

  /**
   * Same choice as createLinkCommand, but the link type and direction come from currentLinkType,
   * which was matched after the add command.
   */
  void createAddLinkCommand() {
    ICommandExecutor executor = null;

    if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
      if (EntityOperations.equals(currentLinkType.getIssueLinkType(), IssueLinkTypeImpl.getDuplicateLink())) {
        executor = new DuplicateCommandExecutor(context, currentIssueIdCell.getIssue(), currentLinkType.getOuward(), context.hasPermissionForSelectedIssuesProjects(PermissionImpl.PRIVATE_UPDATE_ISSUE));
      } else {
        executor = new LinkCommandExecutor(context, currentLinkType.getIssueLinkType(), currentLinkType.getOuward(), currentIssueIdCell.getIssue());
      }
    }

    Command c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, currentIssueIdCell, executor);
    commandList.addCommand(c);

    reset();
  }

  /**
   * Removal has no duplicate special case; without a resolved issue, the command is still added
   * with no executor.
   */
  void createRemoveLinkCommand() {
    ICommandExecutor executor = null;

    if (!EntityOperations.equals(currentIssueIdCell.getIssue(), null)) {
      executor = new RemoveLinkCommandExecutor(context, currentLinkType.getIssueLinkType(), currentLinkType.getOuward(), currentIssueIdCell.getIssue());
    }

    Command c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, currentKeywordCell, currentIssueIdCell, executor);
    commandList.addCommand(c);

    reset();
  }

  /**
   * The tag name runs to the next newline token or the end of input. Example: "my", " ", "tag",
   * "\n" from currentToken gives end at the "\n" and text covering "my tag", spaces included. The
   * text is cut from commandList's text using token offsets, and the newline is left for START to
   * handle.
   */
  void createNewTagCommand() {
    int end = currentToken;
    while (end < tokens.size() && !ObjectUtils.equals(tokens.get(end).getWord(), "\n")) end++;
    AddNewTagCommandExecutor executor = new AddNewTagCommandExecutor(commandList.getText().substring(tokens.get(currentToken).getStartOffset(), tokens.get(end - 1).getEndOffset()));
    KeywordCell cell = new KeywordCell(tokens, currentToken, end - 1, context, currentCommandType, currentField);
    ICommand c = new Command(commandList, currentCommandTypeCell, currentLinkTypeCell, currentFieldCell, cell, null, executor);
    commandList.addCommand(c);
    reset();
    currentToken = end;
  }

  /**
   * Comment text is every token from commentStartToken to the end; it is added only from eof(),
   * after every other command.
   */
  void createComment() {
    AddCommentCommandExecutor c = new AddCommentCommandExecutor(Word.toString(tokens, commentStartToken), null);
    OneCellCommand oc = new OneCellCommand(commandList, new CommentCell(), c);
    commandList.addCommand(oc);
  }

  /**
   * Clears only the pieces of the current command; state, currentToken and commentStartToken stay
   * as they are.
   */
  void reset() {
    currentField = null;
    currentCommandType = null;
    currentLinkType = null;
    currentLinkTypeCell = null;
    currentFieldCell = null;
    currentCommandTypeCell = null;
    currentKeywordCell = null;
    currentExecutorFactory = null;
    currentIssueIdCell = null;
  }

  /**
   * States of the command grammar: START expects a new command, the SPACE_* states expect the
   * separator after a matched piece, and the ISSUE_ID* states expect an issue id; the last two
   * handle the comment after the first newline.
   */
  public enum State {
    START,
    SPACE_AFTER_COMMAND_TYPE,
    CATEGORY_NAME_OR_KEYWORD,
    SPACE_AFTER_CATEGORY,
    SPACE_AFTER_LINK_TYPE,
    KEYWORD,
    SPACE_AFTER_DUPLICATE,
    ISSUE_ID,
    ISSUE_ID_TO_ADD,
    ISSUE_ID_TO_REMOVE,
    _LEGACY_WAIT_COMMENT_,
    COMMENT
  }

  private State state;

  /**
   * Handles one step for the current state. Branch order matters: the first lookup that succeeds
   * decides the path. Moves to START run START_enter() and discard the partial command, while
   * moves to other states keep it.
   */
  public void token() {
    switch (state) {
      case START:
        // A newline with no command parsed yet is reported as an error; otherwise it is only
        // consumed. Either way the rest of the text becomes comment.
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          if (Sequence.fromIterable(commandList.getCommands()).isEmpty()) unexpectedEverything(false);
          else
            currentToken++;
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (ObjectUtils.equals(getCurrent(), " ")) {
          createSpace();
          break;
        } else if (tryCommentCommandType()) {
          this.state = State.START;
          START_enter();
          break;
        } else if (tryCommandType()) {
          this.state = State.SPACE_AFTER_COMMAND_TYPE;
          break;
        } else if (tryField()) {
          this.state = State.SPACE_AFTER_CATEGORY;
          break;
        } else if (tryDuplicate()) {
          this.state = State.SPACE_AFTER_DUPLICATE;
          break;
        } else if (tryKeyword()) {
          createCommand();
          this.state = State.START;
          START_enter();
          break;
        } else {
          unexpectedEverything(true);
        }
        this.state = State.START;
        START_enter();
        break;
      case SPACE_AFTER_COMMAND_TYPE:
        // Predefined command types go on to a category or keyword, link command types go on to an
        // issue id, and a newline or a missing space here is reported against the one that was
        // expected.
        if (ObjectUtils.equals(getCurrent(), "\n") && currentCommandType.isPredefined()) {
          unexpectedCategoryOrKeyword(false);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (ObjectUtils.equals(getCurrent(), "\n") && currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (ObjectUtils.equals(getCurrent(), " ") && currentCommandType.isPredefined()) {
          currentToken++;
          this.state = State.CATEGORY_NAME_OR_KEYWORD;
          break;
        } else if (ObjectUtils.equals(getCurrent(), " ") && currentCommandType.isLink()) {
          currentToken++;
          this.state = State.ISSUE_ID;
          break;
        } else if (currentCommandType.isPredefined()) {
          unexpectedCategoryOrKeyword(false);
          this.state = State.START;
          START_enter();
          break;
        } else if (currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
          this.state = State.START;
          START_enter();
          break;
        }

        break;
      case CATEGORY_NAME_OR_KEYWORD:
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          unexpectedCategoryOrKeyword(true);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (tryField()) {
          this.state = State.SPACE_AFTER_CATEGORY;
          break;
        } else if (tryKeyword()) {
          createCommand();
          this.state = State.START;
          START_enter();
          break;
        } else if (tryLinkType()) {
          this.state = State.SPACE_AFTER_LINK_TYPE;
          break;
        } else {
          unexpectedCategoryOrKeyword(true);
        }
        this.state = State.START;
        START_enter();
        break;
      case SPACE_AFTER_CATEGORY:
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          unexpectedKeywordInCategory(false);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (ObjectUtils.equals(getCurrent(), " ")) {
          currentToken++;
          this.state = State.KEYWORD;
          break;
        } else {
          unexpectedKeywordInCategory(false);
        }
        this.state = State.START;
        START_enter();
        break;
      case SPACE_AFTER_LINK_TYPE:
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          unexpectedLinkedIssueId(false);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (ObjectUtils.equals(getCurrent(), " ") && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.remove) {
          currentToken++;
          this.state = State.ISSUE_ID_TO_REMOVE;
          break;
        } else if (ObjectUtils.equals(getCurrent(), " ") && currentCommandType.getPredefinedCommandType() == PredefinedCommandType.add) {
          currentToken++;
          this.state = State.ISSUE_ID_TO_ADD;
          break;
        } else
          unexpectedLinkedIssueId(false);

        this.state = State.START;
        START_enter();
        break;
      case KEYWORD:
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          unexpectedKeywordInCategory(true);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (isCurrentField(PredefinedField.STATE) && tryDuplicate()) {
          this.state = State.SPACE_AFTER_DUPLICATE;
          break;
        } else if (tryKeyword()) {
          createCommand();
          this.state = State.START;
          START_enter();
          break;
        } else if ((isCurrentPredefinedCommand(PredefinedCommandType.add) || currentCommandType == null) && isCurrentField(PredefinedField.TAG)) {
          createNewTagCommand();
          this.state = State.START;
          START_enter();
          break;
        } else {
          unexpectedKeywordInCategory(true);
        }
        this.state = State.START;
        START_enter();
        break;
      case SPACE_AFTER_DUPLICATE:
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          unexpectedIssueId(false, false);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (ObjectUtils.equals(getCurrent(), " ")) {
          currentToken++;
          this.state = State.ISSUE_ID;
          break;
        } else {
          unexpectedIssueId(false, false);
        }
        this.state = State.START;
        START_enter();
        break;
      case ISSUE_ID:
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          unexpectedIssueId(true, false);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (tryIssueId(false) && currentCommandType != null && currentCommandType.isLink()) {
          createLinkCommand();
          this.state = State.START;
          START_enter();
          break;
        } else if (currentCommandType == null && currentIssueIdCell != null) {
          createDuplicateCommand();
          this.state = State.START;
          START_enter();
          break;
        } else {
          unexpectedIssueId(true, false);
        }
        this.state = State.START;
        START_enter();
        break;
      case ISSUE_ID_TO_ADD:
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          unexpectedIssueId(true, true);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (tryIssueId(false) && currentLinkType != null && currentLinkType.isLink()) {
          createAddLinkCommand();
          this.state = State.START;
          START_enter();
          break;
        } else {
          unexpectedIssueId(true, true);
        }
        this.state = State.START;
        START_enter();
        break;
      case ISSUE_ID_TO_REMOVE:
        if (ObjectUtils.equals(getCurrent(), "\n")) {
          unexpectedLinkedIssueId(true);
          this.state = State._LEGACY_WAIT_COMMENT_;
          _LEGACY_WAIT_COMMENT__enter();
          break;
        } else if (tryIssueId(true)) {
          createRemoveLinkCommand();
          this.state = State.START;
          START_enter();
          break;
        } else {
          unexpectedLinkedIssueId(true);
        }
        this.state = State.START;
        START_enter();
        break;
      // Moves to COMMENT without consuming anything; commentStartToken was already set when this
      // state was entered.
      case _LEGACY_WAIT_COMMENT_:
        this.state = State.COMMENT;
        break;
      case COMMENT:
        currentToken++;
        break;
    }
  }

  /**
   * Closes the half-built command in each state with an error for what was still expected; START
   * reports only when nothing was parsed, so empty input yields an error. The comment states add
   * the comment.
   */
  public void eof() {
    switch (state) {
      case START:
        if (Sequence.fromIterable(commandList.getCommands()).isEmpty()) unexpectedEverything(false);
        break;
      case SPACE_AFTER_COMMAND_TYPE:
        if (currentCommandType.isPredefined()) {
          unexpectedCategoryOrKeyword(false);
        } else if (currentCommandType.isLink()) {
          unexpectedIssueId(false, false);
        }
        break;
      case CATEGORY_NAME_OR_KEYWORD:
        unexpectedCategoryOrKeyword(true);
        break;
      case SPACE_AFTER_CATEGORY:
        unexpectedKeywordInCategory(false);
        break;
      case SPACE_AFTER_LINK_TYPE:
        unexpectedLinkedIssueId(false);
        break;
      case KEYWORD:
        unexpectedKeywordInCategory(true);
        break;
      case SPACE_AFTER_DUPLICATE:
        unexpectedIssueId(false, false);
        break;
      case ISSUE_ID:
        unexpectedIssueId(true, false);
        break;
      case ISSUE_ID_TO_ADD:
        unexpectedIssueId(true, true);
        break;
      case ISSUE_ID_TO_REMOVE:
        unexpectedLinkedIssueId(true);
        break;
      case _LEGACY_WAIT_COMMENT_:
        createComment();
        break;

      case COMMENT:
        createComment();
        break;
    }
  }

  /**
   * Treats the factory as an IFilterField and checks whether its filter value is the DUPLICATE
   * issue state.
   */
  protected boolean isDuplicateFactory(ICommandExecutorFactory factory) {
    IFilterField<Entity> field = BaseLanguageUtil.as(factory, IFilterField.class);
    return EntityOperations.equals(field.getFilterValue(), IssueStateImpl.DUPLICATE);
  }

  /**
   * Compares by reference, so only the same BaseField instance matches.
   */
  protected boolean isCurrentField(BaseField c) {
    return currentField == c;
  }

  protected boolean isCurrentPredefinedCommand(PredefinedCommandType c) {
    return currentCommandType != null && currentCommandType.getPredefinedCommandType() == c;
  }

  public boolean isInState(CommandParser.State state) {
    if (this.state == state) return true;
    return false;
  }

  public State _state() {
    return state;
  }

  /**
   * Every move into START clears the partial command.
   */
  private void START_enter() {
    reset();
  }

  /**
   * Runs after the newline has been consumed, so the comment starts at the token after it.
   */
  private void _LEGACY_WAIT_COMMENT__enter() {
    commentStartToken = currentToken;
  }

  /**
   * Accepts only category nodes whose alias is a command alias; when a command type is set, the
   * category must also be multivalue. Example: with a command type present, a single-value
   * category is rejected and cannot be matched.
   */
  abstract static class AbstractCategoryPredicate implements IPredicate {
    public abstract PredefinedCommandType getCommandType();

    public boolean matches(Object it) {
      if (!(it instanceof BaseFieldNode)) return false;
      BaseFieldNode fieldNode = (BaseFieldNode) it;
      if (!(fieldNode.getCategoryAlias().isCommand())) return false;
      if (getCommandType() != null) return fieldNode.getCategory().isMultivalue();
      return true;
    }
  }

  /**
   * Reads the parser's current command type at match time, so tryField filters against whatever
   * command type was matched before it.
   */
  static class CategoryPredicate extends AbstractCategoryPredicate {
    private CommandParser cp;

    /*package*/ CategoryPredicate(CommandParser cp) {
      this.cp = cp;
    }

    public PredefinedCommandType getCommandType() {
      return cp.currentCommandType == null ? null : cp.currentCommandType.getPredefinedCommandType();
    }
  }

  /**
   * Same rule as CategoryPredicate, but with a command type fixed at construction instead of read
   * from a parser.
   */
  static class SuggestCategoryPredicate extends AbstractCategoryPredicate {
    private PredefinedCommandType type;

    /*package*/ SuggestCategoryPredicate(PredefinedCommandType type) {
      this.type = type;
    }

    public PredefinedCommandType getCommandType() {
      return type;
    }
  }

  /**
   * When onlyPrimary() is true, a non-primary filter creator is rejected. Any other value must be
   * a factory that can create an executor for the given command list, command type, category and
   * context.
   */
  abstract static class AbstractKeywordPredicate implements IPredicate {
    public boolean matches(Object it) {
      if (it instanceof BaseIssueFilterCreator) {
        if (!((BaseIssueFilterCreator) it).isPrimary() && onlyPrimary()) return false;
      }
      return it instanceof ICommandExecutorFactory && ((ICommandExecutorFactory) it).canCreateExecutor(getCommandList(), getCommandType(), getCategory(), getContext());
    }

    public abstract boolean onlyPrimary();

    public abstract BaseField getCategory();

    public abstract PredefinedCommandType getCommandType();

    public abstract Context getContext();

    public abstract ICommandList getCommandList();
  }

  /**
   * All values are read from the parser when matches runs, so keyword lookups depend on the
   * current command type and category; only primary creators pass.
   */
  static class KeywordPredicate extends AbstractKeywordPredicate {
    private CommandParser cp;

    /*package*/ KeywordPredicate(CommandParser cp) {
      this.cp = cp;
    }

    public boolean onlyPrimary() {
      return true;
    }

    public BaseField getCategory() {
      return cp.currentField;
    }

    public PredefinedCommandType getCommandType() {
      return cp.currentCommandType == null ? null : cp.currentCommandType.getPredefinedCommandType();
    }

    public Context getContext() {
      return cp.context;
    }

    public ICommandList getCommandList() {
      return cp.commandList;
    }
  }

  /**
   * Holds fixed values given at construction and lets non-primary filter creators through.
   */
  static class SuggestKeywordPredicate extends AbstractKeywordPredicate {
    private Context ctx;
    private PredefinedCommandType type;
    private BaseField category;
    private ICommandList commandList;

    /*package*/ SuggestKeywordPredicate(Context ctx, PredefinedCommandType type, BaseField category, ICommandList commandList) {
      this.ctx = ctx;
      this.type = type;
      this.category = category;
      this.commandList = commandList;
    }

    public boolean onlyPrimary() {
      return false;
    }

    public BaseField getCategory() {
      return category;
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
  }
}
