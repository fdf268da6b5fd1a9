/*
 * Checks a type requirement against a resolver that describes the actual data, and reports each
 * mismatch to the listener instead of stopping. checkType checks fields, then listed values, then
 * methods, and methods are not checked. checkField recurses into non-primitive fields, so nested
 * requirements are checked depth-first. The global resolver is used only to find issue link types
 * by name.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.requirement.FieldRequirement;
import jetbrains.charisma.persistence.customfields.requirement.TypeRequirement;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.wrappers.EntityValueResolver;
import jetbrains.youtrack.workflow.wrappers.SimpleValueResolver;
import jetbrains.youtrack.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;

import org.jetbrains.annotations.NotNull;

public class TypeChecker {
  private TypeProblemListener listener;
  private ValueResolveUtil globalResolver;

  public TypeChecker(TypeProblemListener listener, ValueResolveUtil globalResolver) {
    this.listener = listener;
    this.globalResolver = globalResolver;
  }

  public void check(TypeRequirement requirement, EntityValueResolver resolver) {
    checkType(requirement, resolver);
  }

  private void checkType(TypeRequirement typeRequirement, EntityValueResolver entityValueResolver) {
    checkFields(typeRequirement, entityValueResolver);
    checkValues(typeRequirement, entityValueResolver);
    checkMethods(typeRequirement);
  }


  /**
   * Fields whose required type is "IssueLinkPrototype" are resolved by name through the global
   * link lookup. Every other field is resolved as a property of the current resolver.
   */
  private void checkFields(TypeRequirement typeRequirement, @NotNull final TypedValueResolver typeResolver) {
    // now check fields one by one
    for (FieldRequirement fieldRequirement : Sequence.fromIterable(typeRequirement.getFields())) {
      TypedValueResolver valueResolver;
      if (isLinkTypeName(fieldRequirement.getType().getName(), "IssueLinkPrototype")) {
        valueResolver = globalResolver.findLinkTypeResolver(null, null, fieldRequirement.getName());
      } else {
        valueResolver = typeResolver.resolveProperty(fieldRequirement.getName());
      }
      // When nothing resolves, the code looks for a custom field prototype of the same name. If
      // one exists and the required type name differs from both the prototype type's value type
      // and its name, and the required type is not a link type, the code reports badTypeName. The
      // SimpleValueResolver passed with it carries the actual type name. Every other unresolved
      // case is reported as noSuchField.
      if (valueResolver == null) {
        Entity field = CustomFieldPrototypeImpl.findPrototype(fieldRequirement.getName());
        if (!EntityOperations.equals(field, null) && !fieldRequirement.getType().getName().equals(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "AbstractCustomFieldPrototype")).getType((field)).getValueType()) && !fieldRequirement.getType().getName().equals(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "AbstractCustomFieldPrototype")).getType((field)).getName()) && !isLinkTypeNameForBadType(fieldRequirement.getType().getName(), "IssueLinkPrototype")) {
          TypedValueResolver resolver = new SimpleValueResolver(null, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "AbstractCustomFieldPrototype")).getType((field)).getName());
          listener.badTypeName(fieldRequirement, resolver);
        } else {
          listener.noSuchField(typeRequirement, fieldRequirement);
        }
      } else {
        checkField(fieldRequirement, valueResolver);
      }
    }
  }

  /**
   * Primitive-ness is compared first, and a mismatch is reported without any further checks.
   * Primitive type names are compared ignoring case, so "String" matches "string". For
   * non-primitive fields, a cardinality mismatch is reported and the nested check still runs. That
   * check casts the resolver to EntityValueResolver.
   */
  public void checkField(@NotNull FieldRequirement fieldRequirement, @NotNull TypedValueResolver resolver) {
    // now check property type
    TypeRequirement fieldType = fieldRequirement.getType();
    if (resolver.isPrimitive() != fieldType.getPrimitive()) {
      listener.badTypeName(fieldRequirement, resolver);
    } else {
      if (resolver.isPrimitive()) {
        // check primitive type name
        if (!resolver.getTypeName().equalsIgnoreCase(fieldType.getName())) {
          listener.badTypeName(fieldRequirement, resolver);
        }
      } else {
        // check if multiple values or single required
        if (resolver.isMultiple() != fieldType.getMultiple()) {
          listener.badCardinality(fieldRequirement, resolver);
        }
        // recursively check nested field
        checkType(fieldType, (EntityValueResolver) resolver);
      }
    }
  }

  private void checkMethods(TypeRequirement typeRequirement) {
    // method requirements are not checked
  }

  /**
   * Each listed value must resolve as an enum reference. Each value that fails is reported on its
   * own, and a value listed twice is reported twice.
   */
  private void checkValues(TypeRequirement typeRequirement, EntityValueResolver entityValueResolver) {
    for (String value : Sequence.fromIterable(typeRequirement.getValues())) {
      // find enum constant
      if (entityValueResolver.resolveEnumReference(value) == null) {
        listener.noSuchValue(typeRequirement, entityValueResolver, value);
      }
    }
  }

  /**
   * Null-safe equality, so a null type name never matches the literal.
   */
  private static boolean isLinkTypeName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean isLinkTypeNameForBadType(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
