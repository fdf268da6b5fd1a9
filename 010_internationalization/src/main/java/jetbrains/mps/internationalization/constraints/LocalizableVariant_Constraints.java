/*
 * Enforces the shape of a LocalizableVariant: a variant may not sit directly in another variant,
 * and its children are typed by position, the first a PluralityPart and any later one a TextPart.
 * canBeChild and canBeParent each wrap a static check and, when it fails and a checking context is
 * present, set their own breaking-point pointer, so a refusal names which of the two rules broke.
 * The checks are independent: canBeChild looks at the proposed parent, canBeParent at the
 * variant's current parts list.
 */
package jetbrains.mps.internationalization.constraints;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;

import org.jetbrains.annotations.Nullable;

public class LocalizableVariant_Constraints extends BaseConstraintsDescriptor {
  /**
   * Breaking node recorded when the nesting rule in static_canBeAChild fails.
   */
  private static SNodePointer canBeChildBreakingPoint;
  static
{
    canBeChildBreakingPoint = new SNodePointer("r:2c8c63e3-4a98-4141-a258-85705b9d201c(jetbrains.mps.internationalization.constraints)","5114297017991510596");
  }

  /**
   * Separate pointer for the child-type rule, so the two failures can be told apart.
   */
  private static SNodePointer canBeParentBreakingPoint;
  static
{
    canBeParentBreakingPoint = new SNodePointer("r:2c8c63e3-4a98-4141-a258-85705b9d201c(jetbrains.mps.internationalization.constraints)","5114297017991477971");
  }

  public LocalizableVariant_Constraints() {
    super("jetbrains.mps.internationalization.structure.LocalizableVariant");
  }

  /**
   * Both flags must return true for the base descriptor to route checks to the overrides below.
   */
  public boolean hasOwnCanBeChildMethod() {
    return true;
  }

  public boolean canBeChild(@Nullable final SNode node, final SNode parentNode, final SNode link, final SNode childConcept, final IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = LocalizableVariant_Constraints.static_canBeAChild(node, parentNode, link, childConcept, operationContext);
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeChildBreakingPoint);
    }
    return result;
  }

  public boolean hasOwnCanBeParentMethod() {
    return true;
  }

  public boolean canBeParent(final SNode node, @Nullable final SNode childNode, final SNode childConcept, final SNode link, final IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = LocalizableVariant_Constraints.static_canBeAParent(node, childNode, childConcept, link, operationContext);
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeParentBreakingPoint);
    }
    return result;
  }

  public static boolean static_canBeAChild(SNode node, SNode parentNode, SNode link, SNode childConcept, IOperationContext operationContext) {
    // Any parent that is not a LocalizableVariant is accepted; the check looks one level up only,
    // so a variant placed deeper inside another variant still passes.
    return !(SNodeOperations.isInstanceOf(parentNode, "jetbrains.mps.internationalization.structure.LocalizableVariant"));
  }

  public static boolean static_canBeAParent(SNode node, SNode childNode, SNode childConcept, SNode link, IOperationContext operationContext) {
    // the first part must be a plurality part, the rest text parts
    if (SLinkOperations.getTargets(SNodeOperations.cast(node, "jetbrains.mps.internationalization.structure.LocalizableVariant"), "parts", true).indexOf(childNode) == 0) {
      return SConceptOperations.isSubConceptOf(childConcept, "jetbrains.mps.internationalization.structure.PluralityPart");
    }
    return SConceptOperations.isSubConceptOf(childConcept, "jetbrains.mps.internationalization.structure.TextPart");
  }
}
