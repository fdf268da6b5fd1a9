/*
 * Describes a field that cannot simply be deleted because it is the default value of a project
 * custom field, and offers ways to resolve it. getMessage builds a localized HTML message naming
 * the value, the field prototype and the project. getSolutions always offers removing the default,
 * and offers replacing it only when another value exists.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DefaultValueProblem extends ProjectFieldProblem {
  /**
   * field is the value being deleted; projectField is the project custom field that uses it as a
   * default.
   */
  public DefaultValueProblem(final Entity field, Entity projectField) {
    super(field, projectField);
  }

  @Override
  public String getMessage() {
    final Entity projectField = getProjectField();
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultValueProblem.Value_{0}_is_used_as_default_value_for_{1}_field_in_the_{project_name}_project", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The value's presentation comes from the persistent "Field" class instance and is
            // HTML-escaped inside a bold span.
            builderContext.append(HtmlStringUtil.html(((FieldImpl) DnqUtils.getPersistentClassInstance(getField(), "Field")).getPresentation(getField())));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // Uses the name presentation of the project field's prototype, resolved through the
            // "AbstractCustomFieldPrototype" persistent class.
            builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectField, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(projectField, "prototype"))));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // Reads the project's name property and falls back to IssueFolderImpl.getNullName()
            // when it is unset.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "project"), "name", String.class, IssueFolderImpl.getNullName())));
            builderContext.append("</span>");
          }
        });
      }
    }, false);
  }

  @Override
  public List<ProblemSolution> getSolutions() {
    final List<ProblemSolution> solutions = ListSequence.fromList(new ArrayList<ProblemSolution>());
    Entity field = getField();
    Entity projectField = getProjectField();
    ListSequence.fromList(solutions).addElement(new RemoveDefaultValueSolution(field, projectField));
    if (hasValueToReplaceWith()) {
      // The replacement value is passed as null, so no particular value is chosen here.
      ListSequence.fromList(solutions).addElement(new ReplaceDefaultValueSolution(field, null, projectField));
    }
    return solutions;
  }

  @Override
  protected boolean blindlyEquals(DeleteFieldProblem o) {
    return o instanceof DefaultValueProblem && super.blindlyEquals(o);
  }
}
