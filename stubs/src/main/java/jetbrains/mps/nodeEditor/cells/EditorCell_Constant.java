// Stand-in for the language workbench (not the original): a cell with a fixed text.
package jetbrains.mps.nodeEditor.cells;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class EditorCell_Constant extends EditorCell_Label {
  public EditorCell_Constant(EditorContext context, SNode node, String text) {
    super(context, node, text);
  }
}
