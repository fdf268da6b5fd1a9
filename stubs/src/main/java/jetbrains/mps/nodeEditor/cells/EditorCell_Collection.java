// Stand-in for the language workbench (not the original): a cell holding other cells in order.
package jetbrains.mps.nodeEditor.cells;

import java.util.ArrayList;
import java.util.List;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class EditorCell_Collection extends EditorCell {
  private final List<EditorCell> myCells = new ArrayList<EditorCell>();

  protected EditorCell_Collection(EditorContext context, SNode node) {
    super(context, node);
  }

  public static EditorCell_Collection createHorizontal(EditorContext context, SNode node) {
    return new EditorCell_Collection(context, node);
  }

  /**
   * Gives the same plain collection as createHorizontal; the workbench lays this one out by
   * indent.
   */
  public static EditorCell_Collection createIndent2(EditorContext context, SNode node) {
    return new EditorCell_Collection(context, node);
  }

  public void addEditorCell(EditorCell cell) {
    myCells.add(cell);
  }
}
