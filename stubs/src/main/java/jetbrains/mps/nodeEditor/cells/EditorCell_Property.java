// Stand-in for the language workbench (not the original): a cell whose text an accessor reads
// from the model.
package jetbrains.mps.nodeEditor.cells;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class EditorCell_Property extends EditorCell_Label {
  private final ModelAccessor myAccessor;

  protected EditorCell_Property(EditorContext context, ModelAccessor accessor, SNode node) {
    super(context, node, null);
    myAccessor = accessor;
  }

  public static EditorCell_Property create(EditorContext context, ModelAccessor accessor, SNode node) {
    return new EditorCell_Property(context, accessor, node);
  }

  public String getText() {
    return myAccessor.getText();
  }

  public boolean isErrorState() {
    return getText() == null;
  }
}
