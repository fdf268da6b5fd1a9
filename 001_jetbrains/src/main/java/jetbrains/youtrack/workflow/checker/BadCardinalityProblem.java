/*
 * Reports that a workflow rule expects a field with a different cardinality than the project
 * provides. Construction is passed straight to TypeProblem. getMessage builds a localized HTML
 * message naming the expected field and saying whether it should be single-value or multi-value,
 * with each part escaped and shown in bold.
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

public class BadCardinalityProblem extends TypeProblem {
  public BadCardinalityProblem(Rule rule, Entity project, FieldRequirement expectedFieldRequirement, TypedValueResolver actualValueResolver) {
    super(rule, project, expectedFieldRequirement, actualValueResolver);
  }

  public String getMessage() {
    // The wording depends only on the expected requirement's multiple flag: true gives the
    // localized multi-value text, false the single-value text. The actual value's cardinality is
    // never read.
    final String expectedFieldType = (getExpectedFieldRequirement().getType().getMultiple() ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BadCardinalityProblem.multi-value", new Object[0]) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BadCardinalityProblem.single-value", new Object[0]));
    return ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext _ctb) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadCardinalityProblem.Field_{0}_should_be_{expected_type}", _ctb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            // The field name is HTML-escaped before it is inserted into the bold span.
            it.append(HtmlStringUtil.html(getExpectedFieldRequirement().getName()));
            it.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            it.append(HtmlStringUtil.html(expectedFieldType));
            it.append("</span>");
          }
        }});
      }
    }, false);
  }
}
