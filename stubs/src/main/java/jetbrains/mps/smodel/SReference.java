// Stand-in for the language workbench (not the original): a reference of a node in a role, to a
// node or to a model reference and node id (which the stand-in does not resolve).
package jetbrains.mps.smodel;

public class SReference {
  private final String myRole;
  private final SNode mySource;
  private final SNode myTarget;
  private final String myTargetText;

  private SReference(String role, SNode source, SNode target, String targetText) {
    myRole = role;
    mySource = source;
    myTarget = target;
    myTargetText = targetText;
  }

  public static SReference create(String role, SNode source, SModelReference targetModel, SNodeId targetNodeId) {
    return new SReference(role, source, null, targetModel + "#" + targetNodeId);
  }

  static SReference create(String role, SNode source, SNode target) {
    return new SReference(role, source, target, null);
  }

  public String getRole() {
    return myRole;
  }

  public SNode getTargetNode() {
    return myTarget;
  }

  public String toString() {
    return myRole + " -> " + (myTarget != null ? myTarget : myTargetText);
  }
}
