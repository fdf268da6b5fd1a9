/*
 * Declares where an IAttributeValue node may be placed. The decision comes from a behavior method
 * that receives the parent node and the child concept. When the placement is refused, a fixed
 * breaking-point node is handed to the checking context.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;
import jetbrains.mps.webr.stateless.template.behavior.IAttributeValue_Behavior;

import org.jetbrains.annotations.Nullable;

public class IAttributeValue_Constraints extends BaseConstraintsDescriptor {
  /**
   * This is the node reported through setBreakingNode whenever canBeChild returns false.
   */
  private static SNodePointer canBeChildBreakingPoint = new SNodePointer("r:97977912-7534-4f8d-8304-e939635e0ddd(jetbrains.mps.webr.stateless.template.constraints)", "235956191390522977");

  public IAttributeValue_Constraints() {
    super("jetbrains.mps.webr.stateless.template.structure.IAttributeValue");
  }

  /**
   * Returning true marks this descriptor as supplying its own canBeChild check.
   */
  public boolean hasOwnCanBeChildMethod() {
    return true;
  }

  public boolean canBeChild(@Nullable SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = static_canBeAChild(node, parentNode, link, childConcept, operationContext);
    // The checking context is nullable, so a null context only skips the recording step and the
    // result is returned unchanged.
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeChildBreakingPoint);
    }
    return result;
  }

  public static boolean static_canBeAChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext) {
    // Only parentNode and childConcept take part in the check; node, link and operationContext are
    // ignored.
    return IAttributeValue_Behavior.canBeChild_4920572024107626018(parentNode, childConcept);
  }
}
