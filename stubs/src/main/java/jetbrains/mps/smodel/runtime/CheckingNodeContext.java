// Stand-in for the language workbench (not the original): receives the rule that refused a
// placement.
package jetbrains.mps.smodel.runtime;

import jetbrains.mps.smodel.SNodePointer;

public class CheckingNodeContext {
  private SNodePointer myBreakingNode;

  public void setBreakingNode(SNodePointer breakingNode) {
    myBreakingNode = breakingNode;
  }

  public SNodePointer getBreakingNode() {
    return myBreakingNode;
  }
}
