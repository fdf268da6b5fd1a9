/*
 * Holds the commands parsed from one command text, in order, with an index from executor category
 * to command. The cells of all commands are flattened into one sequence for lookups by position or
 * index, for suggestions at the cursor, and for validity checks. The execute method runs every
 * executor on each selected issue and commits in portions. In a new-issue context, addCommand also
 * applies each executor right away.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.database.Entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class CommandList implements ICommandList {
    /**
     * All added commands in order, including those without an executor or category.
     */
    private List<ICommand> commandList = ListSequence.fromList(new LinkedList<ICommand>());
    /**
     * Maps a category to the command most recently added for it, keeping insertion order because
     * access order is false.
     */
    private Map<BaseField, ICommand> _commandList = MapSequence.fromMap(new LinkedHashMap<BaseField, ICommand>(16, 0.75F, false));
    private String text;
    private Map<String, PrefixIterable> prefixGarden;
    private Context context;

    CommandList(String text, Map<String, PrefixIterable> prefixGarden, Context context) {
        this.text = text;
        this.prefixGarden = prefixGarden;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addCommand(final ICommand command) {
        if (command == null) {
            return;
        }
        // for a new issue the command is applied right away
        if (context.isNewIssueContext() && command.getCommandExecutor() != null) {
            context.forEach(new _FunctionTypes._void_P1_E0<Entity>() {
                public void invoke(Entity it) {
                    command.getCommandExecutor().execute(it);
                }
            });
        }
        commandList.add(command);
        if (command.getCommandExecutor() != null && command.getCommandExecutor().getCategory() != null) {
            // A later command with the same category overwrites this entry, while both stay in
            // commandList.
            _commandList.put(command.getCommandExecutor().getCategory(), command);
        }
    }


    public void removeCommand(final ICommand command) {
        if (command == null) {
            return;
        }
        commandList.remove(command);
        if (command.getCommandExecutor() != null && command.getCommandExecutor().getCategory() != null) {
            // The entry is removed by category alone. If A and then B were added with category X,
            // removing A also drops X from the index although B remains.
            _commandList.remove(command.getCommandExecutor().getCategory());
        }
    }

    public String getText() {
        return text;
    }

    public Map<String, PrefixIterable> getPrefixGarden() {
        return prefixGarden;
    }

    public Iterable<ICommand> getCommands() {
        return commandList;
    }

    public ICommandExecutor getCommandExecutor(BaseField category) {
        // The result is null when no command is indexed for the category.
        ICommand c = _commandList.get(category);
        return c == null ? null : c.getCommandExecutor();
    }

    public ICell findCell(int pos) {
        // Commands are searched in list order, and the first cell found for the position is
        // returned.
        for (ICommand command : commandList) {
            ICell c = command.findCell(pos);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    public ICell getLastCell() {
        if (commandList.isEmpty())
            return null;
        return commandList.get(commandList.size() - 1).getLastCell();
    }

    public Iterable<ICell> getCells() {
        // Concatenates the cells of every command in list order; the sequence is built anew on
        // each call.
        return Sequence.fromIterable(commandList).translate(new ITranslator2<ICommand, ICell>() {
            public Iterable<ICell> translate(ICommand it) {
                return it.getCells();
            }
        });
    }

    /**
     * Cells are compared by identity across all commands, and an IllegalArgumentException is
     * thrown when the cell is absent.
     */
    public int getCellIndex(ICell cell) {
        int i = 0;
        for (ICell c : getCells()) {
            if (c == cell) return i;
            else i++;
        }
        throw new IllegalArgumentException("Cell not found.");
    }

    /**
     * With commands holding 2 and 3 cells, index 3 gives the second cell of the second command.
     * Indexes outside the range, negative ones included, throw ArrayIndexOutOfBoundsException.
     */
    public ICell getCell(int index) {
        int i = 0;
        for (ICell c : this.getCells()) {
            if (i++ == index) return c;
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Public and not final, so the portion size can be changed at runtime.
     */
    public static int MAX_ISSUES_PER_TRAN = 1000;


    public void execute(IExecutionListener l) {
        int nextPageStart = MAX_ISSUES_PER_TRAN;
        // The total is taken once, before the loop, and passed to the listener with each issue.
        final int total = QueryOperations.getSize(context.getSelectedIssues());
        int current = 0;
        for (final Entity issue : Sequence.fromIterable(context.getSelectedIssues())) {
            if (l != null) {
                l.onExecute(issue, total, current);
            }
            // commit in portions of MAX_ISSUES_PER_TRAN issues
            if (current++ >= nextPageStart) {
                DnqUtils.getCurrentTransientSession().intermediateCommit();
                nextPageStart += MAX_ISSUES_PER_TRAN;
            }

            // Executors run in list order on each issue, and commands without an executor are
            // skipped.
            Sequence.fromIterable(this.commandList).visitAll(new IVisitor<ICommand>() {
                public void visit(ICommand it) {
                    if (it.getCommandExecutor() != null) {
                        it.getCommandExecutor().execute(issue);
                    }
                }
            });
        }
        // A final intermediate commit runs after the loop, even when no issues were selected.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

    public String getDebugDescription() {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        Sequence.fromIterable(this.commandList).visitAll(new IVisitor<ICommand>() {
            public void visit(ICommand it) {
                // Each command's description is wrapped in brackets and joined with no separator,
                // for example "[a][b]".
                sb.append("[").append(it.getDebugDescription()).append("]");
            }
        });
        return sb.toString();
    }

    /**
     * Suggestions come from the cell at the cursor, or none if there is no cell. A Suggestion with
     * an empty suffix gets a space as its suffix and a caret after prefix, option and suffix. For
     * example, completion start 10, no prefix and the option "fixed" give 10 + 0 + 5 + 1 = 16.
     */
    public Iterable<SuggestItem> getSuggestions(int cursorPos, boolean force) {
        ICell cell = findCell(cursorPos);
        Iterable<SuggestItem> suggestions = (cell == null ? SuggestItem.EMPTY : cell.getSuggestions(cursorPos, force));
        return Sequence.fromIterable(suggestions).select(new ISelector<SuggestItem, SuggestItem>() {
            public SuggestItem select(SuggestItem it) {
                if (it instanceof Suggestion) {
                    Suggestion suggestion = ((Suggestion) (it));
                    if (StringUtils.isEmpty((suggestion.getSuffix()))) {
                        suggestion.setSuffix(" ");
                        int prefixLength = (StringUtils.isNotEmpty(suggestion.getPrefix())) ? suggestion.getPrefix().length() : 0;
                        int suffixLength = (StringUtils.isNotEmpty(suggestion.getSuffix())) ? suggestion.getSuffix().length() : 0;
                        suggestion.setCaretPosition(suggestion.getCompletionStart() + prefixLength + suggestion.getOption().length() + suffixLength);
                    }
                }
                return it;
            }
        });
    }

    public boolean hasErrors() {
        return Sequence.fromIterable(commandList).where(new IWhereFilter<ICommand>() {
            public boolean accept(ICommand it) {
                return it.isError();
            }
        }).isNotEmpty();
    }

    /**
     * The result is true only when no command has an error and exactly one command has an
     * executor, with that command having exactly one cell. Commands without an executor are
     * ignored, so one single-cell command plus an executor-less one still counts as trivial.
     */
    public boolean onlyTrivialCommand() {
        if (hasErrors()) return false;
        boolean found = false;
        for (ICommand it : commandList) {
            if (it.getCommandExecutor() != null) {
                if (Sequence.fromIterable(it.getCells()).count() == 1) {
                    if (found) {
                        return false;
                    } else {
                        found = true;
                    }
                } else {
                    return false;
                }
            }
        }
        return found;
    }
}
