/*
 * Represents one parsed command line: its source text, lexer words, prefix-tree data and
 * persistent context, plus the commands built from it in insertion order. Cells of all commands
 * are flattened in that order, so a cursor position or index can be resolved to a cell, and
 * suggestions come from the cell under the cursor. `execute` runs each command's non-null executor
 * on every selected issue, with non-tail executors before tail ones, and flushes the current
 * transient session in batches. `hasErrors` and `onlyTrivialCommand` summarize the commands' state
 * for callers.
 */
package jetbrains.charisma.smartui.commands;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class CommandList implements ICommandList {
  @NotNull
  private List<Word> tokens;
  /**
   * Insertion order matters: it fixes cell order for `getCells`, the search order of `findCell`,
   * and the base order of executors in `execute`.
   */
  private List<ICommand> commands;
  /**
   * Holds at most one command per field; if two added commands set the same field, the later one
   * replaces the earlier in the map, while both stay in `commands`.
   */
  private Map<BaseField, ICommand> fieldToCommand;
  private String text;
  private PrefixTrees.Data prefixTrees;
  private Context context;
  /**
   * Number of issues processed between session flushes in `execute`; public and not final, so it
   * can be changed at run time.
   */
  public static int MAX_ISSUES_PER_TRAN = 1000;

  CommandList(String text, @NotNull List<Word> tokens, PrefixTrees.Data data, Context context) {
    this.tokens = tokens;
    this.commands = ListSequence.fromList(new LinkedList<ICommand>());
    this.fieldToCommand = MapSequence.fromMap(new LinkedHashMap<BaseField, ICommand>());
    this.text = text;
    this.prefixTrees = data;
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public List<Word> getTokens() {
    return tokens;
  }

  /**
   * Every non-null command is listed, but only one whose executor reports a non-null field becomes
   * reachable through `getCommandExecutor(BaseField)`.
   */
  public void addCommand(ICommand command) {
    if (command == null) {
      return;
    }
    ListSequence.fromList(commands).addElement(command);
    if (command.getCommandExecutor() != null && command.getCommandExecutor().getField() != null) {
      MapSequence.fromMap(fieldToCommand).put(command.getCommandExecutor().getField(), command);
    }
  }

  public void removeCommand(ICommand command) {
    if (command == null) {
      return;
    }
    // Removal drops the map key for this command's field, whichever command the map held for that
    // field.
    ListSequence.fromList(commands).removeElement(command);
    if (command.getCommandExecutor() != null && command.getCommandExecutor().getField() != null) {
      MapSequence.fromMap(fieldToCommand).removeKey(command.getCommandExecutor().getField());
    }
  }

  public String getText() {
    return text;
  }

  public PrefixTrees.Data getPrefixTrees() {
    return prefixTrees;
  }

  public Iterable<ICommand> getCommands() {
    return commands;
  }

  public ICommandExecutor getCommandExecutor(BaseField field) {
    ICommand c = MapSequence.fromMap(fieldToCommand).get(field);
    return (c == null ? null : c.getCommandExecutor());
  }

  public ICell findCell(int pos) {
    // Commands are asked in list order, and the first non-null cell wins.
    for (ICommand command : ListSequence.fromList(commands)) {
      ICell c = command.findCell(pos);
      if (c != null) {
        return c;
      }
    }
    return null;
  }

  public ICell getLastCell() {
    if (ListSequence.fromList(commands).isEmpty()) {
      return null;
    }
    return ListSequence.fromList(commands).last().getLastCell();
  }

  public Iterable<ICell> getCells() {
    // The flattened view is built from the current list on each call, so index lookups below
    // re-walk every command.
    return ListSequence.fromList(commands).translate(new ITranslator2<ICommand, ICell>() {
      public Iterable<ICell> translate(ICommand it) {
        return it.getCells();
      }
    });
  }

  /**
   * Matching is by identity; for commands with 2 and 3 cells, the second cell of the second
   * command has index 3.
   */
  public int getCellIndex(ICell cell) {
    int i = 0;
    for (ICell c : getCells()) {
      if (c == cell) {
        return i;
      }
      i++;
    }
    throw new IllegalArgumentException("Cell not found.");
  }

  /**
   * Linear scan over the flattened cells; a negative index or one past the end ends the scan and
   * throws.
   */
  public ICell getCell(int index) {
    int i = 0;
    for (ICell c : getCells()) {
      if (i++ == index) {
        return c;
      }
    }
    throw new ArrayIndexOutOfBoundsException(index);
  }

  public void execute() {
    execute(true);
  }

  public void execute(boolean flushPages) {
    // With the default 1000, the flush happens just before the 1001st issue (current is 1000), and
    // the next threshold becomes 2000.
    int nextPageStart = CommandList.MAX_ISSUES_PER_TRAN;
    int current = 0;
    // Commands without an executor take no part in execution.
    Iterable<ICommandExecutor> executors = ListSequence.fromList(commands).select(new ISelector<ICommand, ICommandExecutor>() {
      public ICommandExecutor select(ICommand it) {
        return it.getCommandExecutor();
      }
    }).where(new IWhereFilter<ICommandExecutor>() {
      public boolean accept(ICommandExecutor it) {
        return it != null;
      }
    });
    // Reorders executors so non-tail ones keep their relative order and run first, followed by
    // tail ones; the result is materialized once and reused for each issue.
    executors = Sequence.fromIterable(executors).where(new IWhereFilter<ICommandExecutor>() {
      public boolean accept(ICommandExecutor it) {
        return !(it.isTailCommand());
      }
    }).concat(Sequence.fromIterable(executors).where(new IWhereFilter<ICommandExecutor>() {
      public boolean accept(ICommandExecutor it) {
        return it.isTailCommand();
      }
    })).toListSequence();
    for (Entity issue : Sequence.fromIterable(context.getSelectedIssues()).toListSequence()) {
      // The post-increment compares the number of issues already handled, so no flush happens
      // before the first issue; when `flushPages` is false no intermediate flush occurs.
      if (current++ >= nextPageStart && flushPages) {
        DnqUtils.getCurrentTransientSession().flush();
        nextPageStart += CommandList.MAX_ISSUES_PER_TRAN;
      }
      for (ICommandExecutor executor : Sequence.fromIterable(executors)) {
        executor.execute(issue);
      }
    }
    // The final flush covers issues processed after the last batch boundary, including the case
    // where there were fewer than one batch.
    if (flushPages) {
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  public String getDebugDescription() {
    final StringBuilder sb = new StringBuilder();
    ListSequence.fromList(commands).visitAll(new IVisitor<ICommand>() {
      public void visit(ICommand it) {
        sb.append("[").append(it.getDebugDescription()).append("]");
      }
    });
    return sb.toString();
  }

  public Iterable<SuggestItem> getSuggestions(int cursorPos) {
    ICell cell = findCell(cursorPos);
    // No cell at the cursor yields the shared empty suggestion sequence.
    return cell == null ? SuggestItem.EMPTY : cell.getSuggestions(cursorPos);
  }

  public boolean hasErrors() {
    return ListSequence.fromList(commands).where(new IWhereFilter<ICommand>() {
      public boolean accept(ICommand it) {
        return it.isError();
      }
    }).isNotEmpty();
  }

  /**
   * True only when nothing is in error and exactly one command has an executor, and that command
   * has exactly one cell; an empty list or only executor-less commands give false.
   */
  public boolean onlyTrivialCommand() {
    if (hasErrors()) {
      return false;
    }

    boolean found = false;

    for (ICommand it : this.commands) {
      if (it.getCommandExecutor() == null) {
        // commands without an executor are ignored
      } else if (Sequence.fromIterable(it.getCells()).count() == 1) {
        if (found) {
          return false;
        }
        found = true;
      } else {
        return false;
      }
    }
    return found;
  }
}
