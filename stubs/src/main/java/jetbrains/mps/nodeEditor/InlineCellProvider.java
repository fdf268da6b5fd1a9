// Stand-in for the language workbench (not the original): makes the cells of a reference's
// target in place, told the target, the referring node and the link.
package jetbrains.mps.nodeEditor;

import jetbrains.mps.smodel.SNode;

public abstract class InlineCellProvider extends AbstractCellProvider {
  private SNode myRefNode;
  private SNode myLinkDeclaration;

  public void setTarget(SNode target, SNode refNode, SNode linkDeclaration) {
    myNode = target;
    myRefNode = refNode;
    myLinkDeclaration = linkDeclaration;
  }

  public SNode getRefNode() {
    return myRefNode;
  }

  public SNode getLinkDeclaration() {
    return myLinkDeclaration;
  }
}
