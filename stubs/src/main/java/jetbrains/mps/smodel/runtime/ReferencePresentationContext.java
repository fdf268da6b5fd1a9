// Stand-in for the language workbench (not the original): the target a reference shows.
package jetbrains.mps.smodel.runtime;

import jetbrains.mps.smodel.SNode;

public class ReferencePresentationContext {
  private final SNode myParameterNode;

  public ReferencePresentationContext(SNode parameterNode) {
    myParameterNode = parameterNode;
  }

  public SNode getParameterNode() {
    return myParameterNode;
  }
}
