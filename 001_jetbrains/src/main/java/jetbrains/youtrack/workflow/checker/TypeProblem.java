/*
 * Base for problems about one field whose actual type does not match the requirement. It holds the
 * expected field requirement and the resolver for what was actually found. Both are set once in
 * the constructor through private setters and are exposed only through getters. Subclasses supply
 * the message.
 */
package jetbrains.youtrack.workflow.checker;

import jetbrains.charisma.persistence.customfields.requirement.FieldRequirement;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.wrappers.TypedValueResolver;

public abstract class TypeProblem extends ValidationProblem {
  public TypeProblem(Rule rule, Entity project, FieldRequirement expectedFieldRequirement, TypedValueResolver actualValueResolver) {
    super(rule, project);
    this.setExpectedFieldRequirement(expectedFieldRequirement);
    this.setActualPropertyValueResolver(actualValueResolver);
  }


  private FieldRequirement myExpectedFieldRequirement;

  public FieldRequirement getExpectedFieldRequirement() {
    return myExpectedFieldRequirement;
  }

  private void setExpectedFieldRequirement(FieldRequirement value) {
    myExpectedFieldRequirement = value;
  }


  private TypedValueResolver myActualPropertyValueResolver;

  public TypedValueResolver getActualPropertyValueResolver() {
    return myActualPropertyValueResolver;
  }

  private void setActualPropertyValueResolver(TypedValueResolver value) {
    myActualPropertyValueResolver = value;
  }

}
