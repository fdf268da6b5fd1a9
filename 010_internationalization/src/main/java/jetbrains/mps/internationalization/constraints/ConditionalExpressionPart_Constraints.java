/*
 * Restricts a ConditionalExpressionPart node to sit directly under a LocalizableExpression.
 * canBeChild calls the static test and, when it returns false and a checking context is supplied,
 * marks this class's breaking-point pointer as the cause.
 */
package jetbrains.mps.internationalization.constraints;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

import org.jetbrains.annotations.Nullable;

public class ConditionalExpressionPart_Constraints extends BaseConstraintsDescriptor {
  /**
   * Fixed pointer reported as the breaking node on refusal; it is initialized once when the class
   * loads.
   */
  private static SNodePointer canBeChildBreakingPoint;
  static
{
    canBeChildBreakingPoint = new SNodePointer("r:2c8c63e3-4a98-4141-a258-85705b9d201c(jetbrains.mps.internationalization.constraints)","6520617229172568775");
  }

  public ConditionalExpressionPart_Constraints() {
    super("jetbrains.mps.internationalization.structure.ConditionalExpressionPart");
  }

  /**
   * Signals to the base descriptor that canBeChild below is overridden and should be consulted.
   */
  public boolean hasOwnCanBeChildMethod() {
    return true;
  }

  public boolean canBeChild(@Nullable final SNode node, final SNode parentNode, final SNode link, final SNode childConcept, final IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = ConditionalExpressionPart_Constraints.static_canBeAChild(node, parentNode, link, childConcept, operationContext);
    // The context is optional; when it is null only the boolean result is returned.
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeChildBreakingPoint);
    }
    return result;
  }

  /**
   * Checks the direct parent only, so, for example, a LocalizableContent parent is refused.
   */
  public static boolean static_canBeAChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext) {
    return SNodeOperations.isInstanceOf(parentNode, "jetbrains.mps.internationalization.structure.LocalizableExpression");
  }
}
