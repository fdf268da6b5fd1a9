/*
 * Groups the cells of one parsed command with the executor that performs it and the list it
 * belongs to. Null cells are dropped, and each remaining cell is told its command at construction.
 * Text and error state are derived from the cells: the first error cell's text wins, and otherwise
 * the command's span is cut from the list's text.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class Command implements ICommand {

  private ICommandList commandList;
  private Iterable<ICell> cells;
  protected ICommandExecutor executor;

  public Command(ICommandList commandList, ICommandExecutor executor, ICell... cells) {
    this.commandList = commandList;
    this.executor = executor;
    this.cells = Sequence.fromIterable(Sequence.fromArray(cells)).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell it) {
        return it != null;
      }
    });
    Sequence.fromIterable(getCells()).visitAll(new IVisitor<ICell>() {
      public void visit(ICell it) {
        it.setCommand(Command.this);
      }
    });
  }

  /**
   * Returns the first cell whose containsPos accepts the position, or null when none does.
   */
  public ICell findCell(int position) {
    for (ICell c : Sequence.fromIterable(getCells())) {
      if (c.containsPos(position)) {
        return c;
      }
    }
    return null;
  }

  public Iterable<ICell> getCells() {
    return cells;
  }

  public ICell getLastCell() {
    return Sequence.fromIterable(cells).last();
  }

  public ICommandExecutor getCommandExecutor() {
    return executor;
  }

  public ICommandList getCommandList() {
    return commandList;
  }

  public String getDebugDescription() {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    String toAdd;
    boolean executorAdded = false;
    for (ICell c : Sequence.fromIterable(getCells())) {
      toAdd = null;
      // All FieldValueCells together show the executor's description once, and later ones add
      // nothing. For example, cells [keyword, value, value] give "keyword executorDesc". Without
      // an executor, each cell describes itself.
      if (c instanceof FieldValueCell && executor != null) {
        if (!executorAdded) {
          toAdd = executor.getDebugDescription();
          executorAdded = true;
        }
      } else {
        toAdd = c.getDebugDescription();
      }
      if (toAdd != null) {
        if (!first) {
          sb.append(" ");
        } else {
          first = false;
        }
        sb.append(toAdd);
      }
    }
    return sb.toString();
  }

  public String getText() {
    ICell ec = getFirstErrorCell();
    if (ec != null) {
      return ec.getText();
    }
    // Needs at least one cell and a CommandList: the span runs from the first cell's start to the
    // last cell's end in the list's text.
    int start = Sequence.fromIterable(getCells()).first().getStart();
    int end = Sequence.fromIterable(getCells()).last().getEnd();
    return ((CommandList) getCommandList()).getText().substring(start, end);
  }

  public boolean isError() {
    return getFirstErrorCell() != null;
  }

  public ICell getFirstErrorCell() {
    // first() is null when no cell reports an error, which is what isError tests.
    return Sequence.fromIterable(getCells()).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell it) {
        return it.isError();
      }
    }).first();
  }
}
