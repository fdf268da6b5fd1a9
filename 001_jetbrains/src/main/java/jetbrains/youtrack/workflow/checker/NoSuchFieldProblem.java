/*
 * Reports that a rule needs a field, on some type, which the project does not have, and proposes
 * fixes. getMessage renders a localized HTML sentence naming the type, the field and the project.
 * getQuickFixes rebuilds the list on every call. It may offer issue-link creation or renaming when
 * the names match "IssueLinkPrototype", plus one create-or-attach fix for each matching custom
 * field type that passes a TypeChecker check through MyTypeProblemListener and
 * MyEntityValueResolver. equals and hashCode read the project and the field requirement through
 * the small null-safe helpers at the end, so both see the same values.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.customfields.requirement.FieldRequirement;
import jetbrains.charisma.persistence.customfields.requirement.TypeRequirement;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.wrappers.EntityValueResolver;
import jetbrains.youtrack.workflow.wrappers.PropertyValueResolver;
import jetbrains.youtrack.workflow.wrappers.TypedValueResolver;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;

import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NoSuchFieldProblem extends ValidationProblem {
  /**
   * The type that lacks the field; it heads the message and decides the rename fix, but takes no
   * part in equals or hashCode.
   */
  private TypeRequirement myTypeRequirement;
  /**
   * The missing field; its name and its own type requirement drive both equality and the search
   * for fixes.
   */
  private FieldRequirement myFieldRequirement;

  public NoSuchFieldProblem(Rule rule, Entity project, TypeRequirement typeRequirement, FieldRequirement fieldRequirement) {
    super(rule, project);
    setFieldRequirement(fieldRequirement);
    setTypeRequirement(typeRequirement);
  }

  /**
   * Placeholder {0} gets the type name, {2} the field name and {3} the project name, each
   * HTML-escaped in a bold span; an unnamed project shows IssueFolderImpl.getNullName().
   */
  public String getMessage() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoSuchFieldProblem.{0}{1}_has_no_field_{2}_in_project_{3}", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext typeBuilder) {
              typeBuilder.append("<span class=\"bold\">");
              typeBuilder.append(HtmlStringUtil.html(NoSuchFieldProblem.this.getTypeRequirement().getName()));
              typeBuilder.append("</span>");
            }
          },
          "",
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext fieldBuilder) {
              fieldBuilder.append("<span class=\"bold\">");
              fieldBuilder.append(HtmlStringUtil.html(NoSuchFieldProblem.this.getFieldRequirement().getName()));
              fieldBuilder.append("</span>");
            }
          },
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext projectBuilder) {
              projectBuilder.append("<span class=\"bold\">");
              projectBuilder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(NoSuchFieldProblem.this.getProject(), "name", String.class, IssueFolderImpl.getNullName())));
              projectBuilder.append("</span>");
            }
          },
        });
      }
    }, false);
  }

  public Iterable<QuickFix> getQuickFixes() {
    return findPossibleQuickFixes();
  }

  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || !(object instanceof NoSuchFieldProblem)) {
      return false;
    }
    NoSuchFieldProblem that = (NoSuchFieldProblem) object;
    FieldRequirement aField = getFieldRequirement();
    TypeRequirement aType = typeOfField(getFieldRequirement(), this);
    FieldRequirement bField = that.getFieldRequirement();
    TypeRequirement bType = typeOfThatField(that.getFieldRequirement());
    // Equal when the projects match under EntityOperations.equals and the field names, the field's
    // type names and that type's multiple and primitive flags all agree. A missing field or type
    // reads as null names and false flags, so two such problems still match on those parts.
    return EntityOperations.equals(getProject(), that.getProject()) && nullSafeEqualsFieldName(fieldNameOf(aField), otherFieldNameOf(bField)) && nullSafeEqualsTypeName(
      typeNameOf(aType), otherTypeNameOf(bType)) && isMultipleOf(aType) == isOtherMultipleOf(bType) && isPrimitiveOfType(aType) == isPrimitiveOfOtherType(
      bType);
  }

  public int hashCode() {
    FieldRequirement field = getFieldRequirement();
    TypeRequirement type = typeOfFieldForHash(getFieldRequirement(), this);
    // XORs the same parts that equals compares, so equal problems hash alike. The flag term XORs
    // Boolean hashes, 1231 for true and 1237 for false: matching flags cancel to 0, while one true
    // and one false give 26.
    return projectHash(getProject(), this) ^ fieldNameHash(fieldNameOfHash(field)) ^ typeNameHash(typeNameOfHash(type)) ^ (Boolean.valueOf(
      isMultipleOfHash(type)).hashCode() ^ Boolean.valueOf(isPrimitiveOfHash(type)).hashCode());
  }

  private Iterable<QuickFix> findPossibleQuickFixes() {
    final List<QuickFix> possibleFixes = ListSequence.fromList(new ArrayList<QuickFix>());
    final String fieldName = getFieldRequirement().getName();
    // The field's own expected type, not myTypeRequirement, selects the candidate fixes.
    final TypeRequirement fieldTypeRequirement = getFieldRequirement().getType();
    final String fieldTypeName = fieldTypeRequirement.getName();
    // Without a type name no fix is tried and the empty list is returned.
    if (fieldTypeName != null) {
      // Creating an issue link is offered only for a multiple "IssueLinkPrototype" field whose
      // type lists at least one field of its own.
      if (nullSafeEqualsFieldTypeName(fieldTypeName, "IssueLinkPrototype") && fieldTypeRequirement.getMultiple() && Sequence.fromIterable(
        fieldTypeRequirement.getFields()).isNotEmpty()) {
        ListSequence.fromList(possibleFixes).addElement(new CreateIssueLinkFix(getProject(), getFieldRequirement()));
      }
      // Checked independently of the case above, so both link fixes can be offered together.
      if (nullSafeEqualsTypeRequirementName(getTypeRequirement().getName(), "IssueLinkPrototype")) {
        ListSequence.fromList(possibleFixes).addElement(new RenameIssueLinkFix(getProject(), getRule(), getTypeRequirement(), getFieldRequirement()));
      }
      // One listener and one checker serve every candidate; the listener is reset to applicable at
      // the end of each visit, so one failed check does not veto the next candidate.
      final MyTypeProblemListener problemListener = new MyTypeProblemListener();
      final TypeChecker checker = new TypeChecker(problemListener, (ValueResolveUtil) ServiceLocator.getBean("valueResolveUtil"));
      // A bare requirement carrying only the expected type, checked against each candidate's
      // resolver.
      final FieldRequirement requirement = new FieldRequirement();
      requirement.setType(fieldTypeRequirement);
      {
        ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
          public boolean accept(CustomFieldType customFieldType) {
            // Candidates are custom field types whose value type equals the expected type name
            // ignoring case, e.g. "Integer" would match "integer".
            return fieldTypeName.equalsIgnoreCase(customFieldType.getValueType());
          }
        }).visitAll(new IVisitor<CustomFieldType>() {
          public void visit(CustomFieldType customFieldType) {
            final MyEntityValueResolver valueResolver = new MyEntityValueResolver(customFieldType, fieldName);
            // Mismatches arrive through the listener callbacks; only a missing field, a wrong type
            // name or a wrong cardinality clears the applicable flag.
            checker.checkField(requirement, valueResolver);
            if (problemListener.isApplicable()) {
              // The fix carries the candidate type and the values the expected type requires.
              ListSequence.fromList(possibleFixes).addElement(new CreateOrAttachFieldFix(NoSuchFieldProblem.this.getProject(), fieldName, customFieldType, fieldTypeRequirement.getValues()));
            }
            problemListener.setApplicable(true);
          }
        });
      }
    }
    return possibleFixes;
  }

  /**
   * Holds the TypeChecker verdict for one candidate in a single flag, which starts true and is set
   * false by the callbacks that rule the candidate out.
   */
  private class MyTypeProblemListener implements TypeProblemListener {
    private boolean applicable = true;

    public MyTypeProblemListener() {
    }

    private void setApplicable(boolean applicable) {
      this.applicable = applicable;
    }

    public boolean isApplicable() {
      return applicable;
    }

    public void noSuchField(TypeRequirement typeRequirement, FieldRequirement fieldRequirement) {
      this.applicable = false;
    }

    /**
     * Missing values leave the flag alone, so a candidate is not rejected over values it lacks.
     */
    public void noSuchValue(TypeRequirement requirement, EntityValueResolver typeResolver, String value) {
    }

    public void badTypeName(FieldRequirement fieldRequirement, TypedValueResolver resolver) {
      this.applicable = false;
    }

    public void badCardinality(FieldRequirement fieldRequirement, TypedValueResolver resolver) {
      this.applicable = false;
    }
  }

  public TypeRequirement getTypeRequirement() {
    return myTypeRequirement;
  }

  private void setTypeRequirement(TypeRequirement value) {
    myTypeRequirement = value;
  }

  public FieldRequirement getFieldRequirement() {
    return myFieldRequirement;
  }

  private void setFieldRequirement(FieldRequirement value) {
    myFieldRequirement = value;
  }

  /**
   * Describes a candidate custom field type to TypeChecker without any entity behind it: only the
   * value type and the multi-value flag reach the base resolver, and the other arguments are null.
   */
  public class MyEntityValueResolver extends EntityValueResolver {
    private CustomFieldType type;

    public MyEntityValueResolver(CustomFieldType type, String name) {
      super(null, null, type.getValueType(), type.isMultiValue(), null);
      this.type = type;
    }

    public boolean isMultiple() {
      return super.isMultiple();
    }

    /**
     * Every enum reference yields null.
     */
    public Object resolveEnumReference(String enumReference) {
      return null;
    }

    @Nullable
    public PropertyValueResolver resolveProperty(String name) {
      // Properties are looked up on the candidate's value type rather than on an entity.
      return internalResolveProperty(type.getValueType(), name);
    }

    /**
     * Only SimpleCustomFieldType candidates count as primitive.
     */
    public boolean isPrimitive() {
      return type instanceof SimpleCustomFieldType;
    }
  }

  /**
   * Null-safe readers: a null field or type yields null names and false flags. The paired copies
   * used by equals and hashCode behave alike, so both methods see the same values.
   */
  private static TypeRequirement typeOfField(FieldRequirement field, NoSuchFieldProblem problem) {
    if (null != field) {return field.getType();}
    return null;
  }

  private static TypeRequirement typeOfThatField(FieldRequirement field) {
    if (null != field) {return field.getType();}
    return null;
  }

  private static boolean isPrimitiveOfType(TypeRequirement type) {
    if (null != type) {return type.getPrimitive();}
    return false;
  }

  private static boolean isPrimitiveOfOtherType(TypeRequirement type) {
    if (null != type) {return type.getPrimitive();}
    return false;
  }

  private static String fieldNameOf(FieldRequirement field) {
    if (null != field) {return field.getName();}
    return null;
  }

  private static String otherFieldNameOf(FieldRequirement field) {
    if (null != field) {return field.getName();}
    return null;
  }

  private static String typeNameOf(TypeRequirement type) {
    if (null != type) {return type.getName();}
    return null;
  }

  private static String otherTypeNameOf(TypeRequirement type) {
    if (null != type) {return type.getName();}
    return null;
  }

  private static boolean isMultipleOf(TypeRequirement type) {
    if (null != type) {return type.getMultiple();}
    return false;
  }

  private static boolean isOtherMultipleOf(TypeRequirement type) {
    if (null != type) {return type.getMultiple();}
    return false;
  }

  private static TypeRequirement typeOfFieldForHash(FieldRequirement field, NoSuchFieldProblem problem) {
    if (null != field) {return field.getType();}
    return null;
  }

  private static int projectHash(Entity project, NoSuchFieldProblem problem) {
    // The project adds 0 to the hash when EntityOperations.equals treats it as null.
    if (!EntityOperations.equals(null, project)) {return project.hashCode();}
    return 0;
  }

  private static int fieldNameHash(String fieldName) {
    if (null != fieldName) {return fieldName.hashCode();}
    return 0;
  }

  private static String fieldNameOfHash(FieldRequirement field) {
    if (null != field) {return field.getName();}
    return null;
  }

  private static int typeNameHash(String typeName) {
    if (null != typeName) {return typeName.hashCode();}
    return 0;
  }

  private static String typeNameOfHash(TypeRequirement type) {
    if (null != type) {return type.getName();}
    return null;
  }

  private static boolean isMultipleOfHash(TypeRequirement type) {
    if (null != type) {return type.getMultiple();}
    return false;
  }

  private static boolean isPrimitiveOfHash(TypeRequirement type) {
    if (null != type) {return type.getPrimitive();}
    return false;
  }

  /**
   * Two nulls are equal; a null on only one side is unequal.
   */
  private static boolean nullSafeEqualsFieldName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean nullSafeEqualsTypeName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean nullSafeEqualsFieldTypeName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean nullSafeEqualsTypeRequirementName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
