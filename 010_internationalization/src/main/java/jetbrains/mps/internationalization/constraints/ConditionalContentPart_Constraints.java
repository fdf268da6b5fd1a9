/*
 * Restricts where a ConditionalContentPart node may be placed: its direct parent must be a
 * LocalizableContent. canBeChild delegates to the static check and, on refusal, records a fixed
 * breaking-point pointer in the checking context so the failure can be traced to this rule.
 */
package jetbrains.mps.internationalization.constraints;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

import org.jetbrains.annotations.Nullable;

public class ConditionalContentPart_Constraints extends BaseConstraintsDescriptor {
  /**
   * Pointer handed to the checking context whenever canBeChild refuses; it is set once in the
   * static initializer below.
   */
  private static SNodePointer canBeChildBreakingPoint;
  static
{
    canBeChildBreakingPoint = new SNodePointer("r:2c8c63e3-4a98-4141-a258-85705b9d201c(jetbrains.mps.internationalization.constraints)","6520617229172600823");
  }

  public ConditionalContentPart_Constraints() {
    super("jetbrains.mps.internationalization.structure.ConditionalContentPart");
  }

  /**
   * Returning true tells the base descriptor to use the canBeChild override below.
   */
  public boolean hasOwnCanBeChildMethod() {
    return true;
  }

  public boolean canBeChild(@Nullable final SNode node, final SNode parentNode, final SNode link, final SNode childConcept, final IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = ConditionalContentPart_Constraints.static_canBeAChild(node, parentNode, link, childConcept, operationContext);
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeChildBreakingPoint);
    }
    return result;
  }

  /**
   * Only the immediate parent is tested, not further ancestors, so a parent nested one level
   * inside a LocalizableContent is refused.
   */
  public static boolean static_canBeAChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext) {
    return SNodeOperations.isInstanceOf(parentNode, "jetbrains.mps.internationalization.structure.LocalizableContent");
  }
}
