/*
 * Lets a ContentParameter node be placed anywhere within a LocalizableContent subtree, not only as
 * its direct child. canBeChild runs the static ancestor walk and, if it fails and a checking
 * context is given, records this class's breaking-point pointer.
 */
package jetbrains.mps.internationalization.constraints;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

import org.jetbrains.annotations.Nullable;

public class ContentParameter_Constraints extends BaseConstraintsDescriptor {
  /**
   * Pointer set as the breaking node when placement is refused.
   */
  private static SNodePointer canBeChildBreakingPoint;
  static
{
    canBeChildBreakingPoint = new SNodePointer("r:2c8c63e3-4a98-4141-a258-85705b9d201c(jetbrains.mps.internationalization.constraints)","3114654403342626071");
  }

  public ContentParameter_Constraints() {
    super("jetbrains.mps.internationalization.structure.ContentParameter");
  }

  /**
   * Tells the base descriptor to call the canBeChild override.
   */
  public boolean hasOwnCanBeChildMethod() {
    return true;
  }

  public boolean canBeChild(@Nullable final SNode node, final SNode parentNode, final SNode link, final SNode childConcept, final IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = ContentParameter_Constraints.static_canBeAChild(node, parentNode, link, childConcept, operationContext);
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeChildBreakingPoint);
    }
    return result;
  }

  public static boolean static_canBeAChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext) {
    // allowed anywhere below a LocalizableContent
    for (SNode ancestor = parentNode; ancestor != null; ancestor = SNodeOperations.getParent(ancestor)) {
      if (SNodeOperations.isInstanceOf(ancestor, "jetbrains.mps.internationalization.structure.LocalizableContent")) {
        return true;
      }
    }
    // Reached when the climb runs past the root without a match, and at once when the parent is
    // null.
    return false;
  }
}
