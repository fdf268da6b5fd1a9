// Stand-in for the language workbench (not the original): a cell showing a reference's target by
// its name.
package jetbrains.mps.nodeEditor.cells;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class EditorCell_RefPresentation {
  public static EditorCell_Property create(EditorContext context, final SNode node, SNode refNode, SNode linkDeclaration) {
    return EditorCell_Property.create(context, new ModelAccessor() {
      public String getText() {
        return node.getName();
      }

      public void setText(String text) {
      }

      public boolean isValidText(String text) {
        return text != null && text.equals(getText());
      }
    }, node);
  }
}
