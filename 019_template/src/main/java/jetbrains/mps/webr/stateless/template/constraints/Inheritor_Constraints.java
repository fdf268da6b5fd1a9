/*
 * Allows an Inheritor node only directly under a node that is an instance of IncludeTemplate,
 * which is the same parent test used for IncludeTemplateCreator. When the test fails, it reports
 * its own breaking-point node to the optional checking context.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

import org.jetbrains.annotations.Nullable;

public class Inheritor_Constraints extends BaseConstraintsDescriptor {
  /**
   * This is a distinct breaking-point node, so a refusal here is traced to the Inheritor rule
   * rather than to the IncludeTemplateCreator rule.
   */
  private static SNodePointer canBeChildBreakingPoint = new SNodePointer("r:97977912-7534-4f8d-8304-e939635e0ddd(jetbrains.mps.webr.stateless.template.constraints)", "5114563544558570977");

  public Inheritor_Constraints() {
    super("jetbrains.mps.webr.stateless.template.structure.Inheritor");
  }

  public boolean hasOwnCanBeChildMethod() {
    return true;
  }

  public boolean canBeChild(@Nullable SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = static_canBeAChild(node, parentNode, link, childConcept, operationContext);
    // The breaking node is set only on refusal and only when a context was passed in.
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeChildBreakingPoint);
    }
    return result;
  }

  public static boolean static_canBeAChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext) {
    // The decision rests on parentNode alone, so the node itself, the link and the child concept
    // are not consulted.
    return SNodeOperations.isInstanceOf(parentNode, "jetbrains.mps.webr.stateless.template.structure.IncludeTemplate");
  }
}
