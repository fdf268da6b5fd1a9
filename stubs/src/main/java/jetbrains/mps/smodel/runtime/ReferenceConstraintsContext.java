// Stand-in for the language workbench (not the original): the reference a scope is asked for.
package jetbrains.mps.smodel.runtime;

import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class ReferenceConstraintsContext {
  private final SModel myModel;
  private final SNode myEnclosingNode;
  private final SNode myReferenceNode;

  public ReferenceConstraintsContext(SModel model, SNode enclosingNode, SNode referenceNode) {
    myModel = model;
    myEnclosingNode = enclosingNode;
    myReferenceNode = referenceNode;
  }

  public SModel getModel() {
    return myModel;
  }

  public SNode getEnclosingNode() {
    return myEnclosingNode;
  }

  public SNode getReferenceNode() {
    return myReferenceNode;
  }
}
