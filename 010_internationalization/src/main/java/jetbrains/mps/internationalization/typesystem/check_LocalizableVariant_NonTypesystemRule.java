/*
 * Checks each LocalizableVariant node, and each node of a subconcept, by reading the count
 * property of its first part as a plurality part. LocaleUtil then decides whether that count is a
 * count parameter, and when it is not, a "Not a valid count" error is reported. The type checker
 * uses isApplicableAndPattern to pick nodes and then runs applyRule on each match.
 */
package jetbrains.mps.internationalization.typesystem;

import jetbrains.mps.errors.messageTargets.MessageTarget;
import jetbrains.mps.errors.messageTargets.NodeMessageTarget;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.utils.LocaleUtil;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.lang.typesystem.runtime.AbstractNonTypesystemRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.IsApplicableStatus;
import jetbrains.mps.lang.typesystem.runtime.NonTypesystemRule_Runtime;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.TypeCheckingContext;

public class check_LocalizableVariant_NonTypesystemRule extends AbstractNonTypesystemRule_Runtime implements NonTypesystemRule_Runtime {
  public check_LocalizableVariant_NonTypesystemRule() {
  }

  public void applyRule(final SNode localizableVariant, final TypeCheckingContext typeCheckingContext, IsApplicableStatus status) {
    // Only the first child in the parts link is examined. It is cast to PluralityPart before its
    // count string is read, and later parts are never looked at here.
    if (false == (LocaleUtil.isCountParameter(SPropertyOperations.getString(SNodeOperations.cast(ListSequence.fromList(SLinkOperations.getTargets(localizableVariant, "parts", true)).first(), "jetbrains.mps.internationalization.structure.PluralityPart"), "count")))) {
      MessageTarget errorTarget = new NodeMessageTarget();
      // The error is attached to the first part rather than to the variant itself, so it lands on
      // the node whose count was rejected.
      typeCheckingContext.reportTypeError(ListSequence.fromList(SLinkOperations.getTargets(localizableVariant, "parts", true)).first(), "Not a valid count", "r:1ae6e8b0-3f5f-4d31-b551-9b7e2d3ad0d9(jetbrains.mps.internationalization.typesystem)", "5114297017991548156", null, errorTarget);
    }
  }

  public String getApplicableConceptFQName() {
    return "jetbrains.mps.internationalization.structure.LocalizableVariant";
  }

  public IsApplicableStatus isApplicableAndPattern(SNode argument) {
    boolean b = SModelUtil_new.isAssignableConcept(argument.getConceptFqName(), getApplicableConceptFQName());
    return new IsApplicableStatus(b, null);
  }

  public boolean overrides() {
    return false;
  }
}
