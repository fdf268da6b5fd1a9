/*
 * Allows a PluralityPart node only as a direct child of a LocalizableVariant. canBeChild runs the
 * static parent test and, on a false result with a checking context present, records this class's
 * breaking-point pointer as the failed rule. Which position in the variant the part may take is
 * checked separately by LocalizableVariant_Constraints.canBeParent.
 */
package jetbrains.mps.internationalization.constraints;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

import org.jetbrains.annotations.Nullable;

public class PluralityPart_Constraints extends BaseConstraintsDescriptor {
  /**
   * Pointer stored once at class load and reported as the breaking node on refusal.
   */
  private static SNodePointer canBeChildBreakingPoint;
  static
{
    canBeChildBreakingPoint = new SNodePointer("r:2c8c63e3-4a98-4141-a258-85705b9d201c(jetbrains.mps.internationalization.constraints)","1057526599774089380");
  }

  public PluralityPart_Constraints() {
    super("jetbrains.mps.internationalization.structure.PluralityPart");
  }

  /**
   * Enables the canBeChild override for the base descriptor.
   */
  public boolean hasOwnCanBeChildMethod() {
    return true;
  }

  public boolean canBeChild(@Nullable final SNode node, final SNode parentNode, final SNode link, final SNode childConcept, final IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = PluralityPart_Constraints.static_canBeAChild(node, parentNode, link, childConcept, operationContext);
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeChildBreakingPoint);
    }
    return result;
  }

  public static boolean static_canBeAChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext) {
    // Only the parent is examined; deeper ancestors play no part, so a part nested one level
    // inside a LocalizableVariant is refused.
    return SNodeOperations.isInstanceOf(parentNode, "jetbrains.mps.internationalization.structure.LocalizableVariant");
  }
}
