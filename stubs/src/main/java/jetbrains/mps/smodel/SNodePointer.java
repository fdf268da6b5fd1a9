// Stand-in for the language workbench (not the original): points at a node by model reference
// and node id.
package jetbrains.mps.smodel;

public class SNodePointer {
  private final String myModelReference;
  private final String myNodeId;

  public SNodePointer(String modelReference, String nodeId) {
    myModelReference = modelReference;
    myNodeId = nodeId;
  }

  public String toString() {
    return myModelReference + "#" + myNodeId;
  }
}
