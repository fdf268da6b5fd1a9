/*
 * Reports that a field required by a workflow rule exists with a different type than expected.
 * getMessage reads the field name and expected type name from the expected requirement, and the
 * actual type name from the value resolver held by TypeProblem. It then fills a localized
 * three-placeholder template with them, each HTML-escaped and wrapped in a bold span.
 */
package jetbrains.youtrack.workflow.checker;

import jetbrains.charisma.persistence.customfields.requirement.FieldRequirement;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.wrappers.TypedValueResolver;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadTypeNameProblem extends TypeProblem {
  public BadTypeNameProblem(Rule rule, Entity project, FieldRequirement expectedFieldRequirement, TypedValueResolver actualValueResolver) {
    super(rule, project, expectedFieldRequirement, actualValueResolver);
  }

  public String getMessage() {
    // The three strings are read once into final locals so the anonymous template closures below
    // can capture them.
    final String fieldName = getExpectedFieldRequirement().getName();
    final String expectedType = getExpectedFieldRequirement().getType().getName();
    final String actualType = getActualPropertyValueResolver().getTypeName();
    return ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext _ctb) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadTypeNameProblem.Field_{0}_should_have_type_{1}_but_the_actual_field_type_is_{2}", _ctb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            it.append(HtmlStringUtil.html(fieldName));
            it.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            it.append(HtmlStringUtil.html(expectedType));
            it.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            it.append(HtmlStringUtil.html(actualType));
            it.append("</span>");
          }
        }});
      }
    }, false);
  }
}
