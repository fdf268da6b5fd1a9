/*
 * Callback through which TypeChecker reports each mismatch as it finds it. The checker keeps going
 * after every call, so one check can produce many calls.
 */
package jetbrains.youtrack.workflow.checker;

import jetbrains.charisma.persistence.customfields.requirement.FieldRequirement;
import jetbrains.charisma.persistence.customfields.requirement.TypeRequirement;
import jetbrains.youtrack.workflow.wrappers.EntityValueResolver;
import jetbrains.youtrack.workflow.wrappers.TypedValueResolver;

public interface TypeProblemListener {
  public void noSuchField(TypeRequirement requirement, FieldRequirement fieldRequirement);
  /**
   * Called once for each required value that the resolver cannot resolve as an enum reference.
   */
  public void noSuchValue(TypeRequirement typeRequirement, EntityValueResolver entityValueResolver, String value);
  public void badTypeName(FieldRequirement fieldRequirement, TypedValueResolver resolver);
  public void badCardinality(FieldRequirement fieldRequirement, TypedValueResolver resolver);
}
