// Stand-in for the language workbench (not the original): makes the cell of one role of a node.
package jetbrains.mps.nodeEditor.cellProviders;

import jetbrains.mps.nodeEditor.AbstractCellProvider;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.nodeEditor.InlineCellProvider;
import jetbrains.mps.smodel.SNode;

public abstract class CellProviderWithRole extends AbstractCellProvider {
  protected final EditorContext myEditorContext;
  protected String myRole;
  protected String myNoTargetText;
  protected boolean myReadOnly;
  protected InlineCellProvider myAuxiliaryCellProvider;

  public CellProviderWithRole(SNode node, EditorContext editorContext) {
    super(node);
    myEditorContext = editorContext;
  }

  public void setRole(String role) {
    myRole = role;
  }

  public void setNoTargetText(String noTargetText) {
    myNoTargetText = noTargetText;
  }

  public void setReadOnly(boolean readOnly) {
    myReadOnly = readOnly;
  }

  public void setAuxiliaryCellProvider(InlineCellProvider provider) {
    myAuxiliaryCellProvider = provider;
  }

  public Object createDefaultSubstituteInfo() {
    return null;
  }

  /**
   * The attribute on the role; the stand-in's nodes carry none.
   */
  public SNode getRoleAttribute() {
    return null;
  }

  public Class getRoleAttributeClass() {
    return null;
  }
}
