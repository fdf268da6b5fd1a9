// Stand-in for the language workbench (not the original): opens a node in an editor; the
// stand-in has no editor window to open.
package jetbrains.mps.ide.editor;

import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

public class MPSEditorOpener {
  public void openNode(SNode node, IOperationContext operationContext, boolean focus, boolean select) {
  }
}
