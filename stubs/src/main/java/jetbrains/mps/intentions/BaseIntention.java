// Stand-in for the language workbench (not the original): an intention applies to every node of
// its concept unless it says otherwise.
package jetbrains.mps.intentions;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public abstract class BaseIntention implements Intention {
  public boolean isApplicable(SNode node, EditorContext editorContext) {
    return true;
  }
}
