/*
 * Allows an IncludeTemplateCreator node only directly under a node that is an instance of
 * IncludeTemplate. When that test fails, canBeChild records its own breaking-point node in the
 * checking context, if one is supplied.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

import org.jetbrains.annotations.Nullable;

public class IncludeTemplateCreator_Constraints extends BaseConstraintsDescriptor {
  /**
   * This is the node reported to the checking context when placement is refused.
   */
  private static SNodePointer canBeChildBreakingPoint = new SNodePointer("r:97977912-7534-4f8d-8304-e939635e0ddd(jetbrains.mps.webr.stateless.template.constraints)", "5114563544558574707");

  public IncludeTemplateCreator_Constraints() {
    super("jetbrains.mps.webr.stateless.template.structure.IncludeTemplateCreator");
  }

  public boolean hasOwnCanBeChildMethod() {
    return true;
  }

  public boolean canBeChild(@Nullable SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = static_canBeAChild(node, parentNode, link, childConcept, operationContext);
    // A null context means no breaking node is recorded, but false is still returned.
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeChildBreakingPoint);
    }
    return result;
  }

  public static boolean static_canBeAChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext) {
    // Only the direct parent is tested, and not any further ancestor. The arguments node, link and
    // childConcept play no part, so every IncludeTemplateCreator under an IncludeTemplate is
    // accepted.
    return SNodeOperations.isInstanceOf(parentNode, "jetbrains.mps.webr.stateless.template.structure.IncludeTemplate");
  }
}
