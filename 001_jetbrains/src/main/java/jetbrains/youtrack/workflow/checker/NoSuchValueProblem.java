/*
 * Describes a value that a type requirement lists but that the resolver for that type could not
 * find. getMessage turns the resolver's type name and the missing value into a localized HTML
 * message. getQuickFixes offers at most one fix, chosen from the resolver's type name or its
 * class. equals and hashCode use the project, the resolver's type name and the expected value, so
 * two reports of the same missing value compare equal even when they hold different resolver
 * instances.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.requirement.TypeRequirement;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.wrappers.CustomReferenceFieldValueResolver;
import jetbrains.youtrack.workflow.wrappers.EntityValueResolver;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NoSuchValueProblem extends ValidationProblem {
  private TypeRequirement typeRequirement;

  public NoSuchValueProblem(Rule rule, Entity project, final TypeRequirement typeRequirement, EntityValueResolver entityValueResolver, String expectedValue) {
    super(rule, project);
    this.setEntityValueResolver(entityValueResolver);
    this.setExpectedValue(expectedValue);
    this.typeRequirement = typeRequirement;
  }

  @Override
  public String getMessage() {
    // The localized template has the placeholders {type_name} and {value}. The two closures fill
    // them in that order, and each escapes its text for HTML and wraps it in a bold span.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext _context) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NoSuchValueProblem.Could_not_find_{type_name}_{value}", _context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext _context) {
              _context.append("<span class=\"bold\">");
              _context.append(HtmlStringUtil.html(getEntityValueResolver().getTypeName()));
              _context.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext _context) {
              _context.append("<span class=\"bold\">");
              _context.append(HtmlStringUtil.html(getExpectedValue()));
              _context.append("</span>");
            }
          }});
      }
    }, false);
  }

  @Override
  public Iterable<QuickFix> getQuickFixes() {

    // The checks run in this order, so the type name wins over the resolver class. A
    // CustomReferenceFieldValueResolver whose type name is "User" gets CreateUserFix, not
    // AddValueToCustomFieldFix. For example, type name "UserGroup" with expected value "qa" yields
    // one CreateUserGroupFix for this project and "qa". A null type name matches none of the
    // names.
    if (equalsUserTypeName(getEntityValueResolver().getTypeName(), "User")) {
      return Sequence.<QuickFix>singleton(new CreateUserFix(getProject(), getExpectedValue()));
    } else if (equalsUserGroupTypeName(getEntityValueResolver().getTypeName(), "UserGroup")) {
      return Sequence.<QuickFix>singleton(new CreateUserGroupFix(getProject(), getExpectedValue()));
    } else if (equalsProjectTypeName(getEntityValueResolver().getTypeName(), "Project")) {
      // Unlike the user and group fixes, the project fix gets only the expected value and not the
      // project.
      return Sequence.<QuickFix>singleton(new CreateProjectFix(getExpectedValue()));
    } else if (getEntityValueResolver() instanceof CustomReferenceFieldValueResolver) {
      CustomReferenceFieldValueResolver resolver = (CustomReferenceFieldValueResolver) getEntityValueResolver();
      // Looks up this project's custom field for the resolver's prototype, so the fix adds the
      // missing value to that project-level field.
      return Sequence.<QuickFix>singleton(new AddValueToCustomFieldFix(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(resolver.getPrototype(), "CustomFieldPrototype")).getProjectCustomField(getProject(), resolver.getPrototype()), getExpectedValue()));
    } else {
      // The base class returns an empty sequence, so canBeFixed reports false for such problems.
      return super.getQuickFixes();
    }

  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || !(object instanceof NoSuchValueProblem)) {
      return false;
    }
    NoSuchValueProblem that = (NoSuchValueProblem) object;
    // The resolvers are compared by type name only. The expected values are compared null-safely,
    // so two null values count as equal.
    return EntityOperations.equals(this.getProject(), that.getProject()) && equalsEntityValueResolver(that.getEntityValueResolver()) && equalsExpectedValue(this.getExpectedValue(), that.getExpectedValue());
  }

  @Override
  public int hashCode() {
    // XORs the three parts. A null project or a null expected value contributes 0.
    return hashOfProject(this.getProject(), this) ^ hashOfResolverTypeName(this.getEntityValueResolver(), this).hashCode() ^ hashOfExpectedValue(this.getExpectedValue(), this);
  }

  /**
   * True for the same instance or for two nulls, and false when only one is null. Otherwise the
   * result depends only on whether the type names are equal.
   */
  private boolean equalsEntityValueResolver(EntityValueResolver that) {
    EntityValueResolver it = this.getEntityValueResolver();
    if (it == that) {
      return true;
    }
    if (it == null || that == null) {
      return false;
    }
    return this.getEntityValueResolver().getTypeName().equals(that.getTypeName());
  }


  private EntityValueResolver myEntityValueResolver;

  public EntityValueResolver getEntityValueResolver() {
    return myEntityValueResolver;
  }

  private void setEntityValueResolver(EntityValueResolver value) {
    myEntityValueResolver = value;
  }


  private String myExpectedValue;

  public String getExpectedValue() {
    return myExpectedValue;
  }

  private void setExpectedValue(String value) {
    myExpectedValue = value;
  }


  private static int hashOfProject(Entity operand, NoSuchValueProblem parameter) {
    // Uses EntityOperations.equals for the null test, so an entity that it treats as null hashes
    // to 0.
    if (!EntityOperations.equals(null, operand)) {
      return ((Object) operand).hashCode();
    } else {
      return 0;
    }
  }

  private static String hashOfResolverTypeName(EntityValueResolver operand, NoSuchValueProblem parameter) {
    if (null != operand) {
      return operand.getTypeName();
    } else {
      return null;
    }
  }

  private static int hashOfExpectedValue(String operand, NoSuchValueProblem parameter) {
    if (null != operand) {
      return operand.hashCode();
    } else {
      return 0;
    }
  }

  /**
   * Null-safe equality: a null first argument matches only a null second argument.
   */
  private static boolean equalsUserTypeName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalsUserGroupTypeName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalsProjectTypeName(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalsExpectedValue(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
