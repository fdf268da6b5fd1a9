// Stand-in for the language workbench (not the original): a node id within a model.
package jetbrains.mps.smodel;

public class SNodeId {
  private final String myId;

  private SNodeId(String id) {
    myId = id;
  }

  public static SNodeId fromString(String id) {
    return new SNodeId(id);
  }

  public String toString() {
    return myId;
  }
}
