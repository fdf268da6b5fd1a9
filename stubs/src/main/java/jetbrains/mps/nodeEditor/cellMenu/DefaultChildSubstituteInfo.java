// Stand-in for the language workbench (not the original): the completion menu of a child cell.
package jetbrains.mps.nodeEditor.cellMenu;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class DefaultChildSubstituteInfo {
  public DefaultChildSubstituteInfo(SNode parentNode, SNode currentChild, SNode linkDeclaration, EditorContext editorContext) {
  }
}
