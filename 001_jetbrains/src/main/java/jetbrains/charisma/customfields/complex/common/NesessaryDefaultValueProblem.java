/*
 * Describes a problem in which a value is the default for a custom field in a project where that
 * field may not be empty. getMessage builds an HTML message from the field, the project field's
 * prototype and its project, with every name escaped and shown in bold. getSolutions always offers
 * a solution that changes the can-be-empty setting, and adds a solution that replaces the default
 * only when a replacement value is available. The field and project field are passed to the
 * superclass constructor, and every method reads them back through getField and getProjectField.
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

public class NesessaryDefaultValueProblem extends ProjectFieldProblem {
  public NesessaryDefaultValueProblem(final Entity field, Entity projectField) {
    super(field, projectField);
  }

  /**
   * The prototype's display name is computed once and reused for placeholders {1} and {3}. Each of
   * the four anonymous closures fills one placeholder of the localized template in order,
   * appending a bold span into the shared builder context.
   */
  public String getMessage() {
    final Entity projectField = this.getProjectField();
    // The prototype is looked up twice: once to resolve its persistent class instance, and again
    // as the argument to getNamePresentation.
    final String fieldName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((AssociationSemantics.getToOne(projectField, "prototype")), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(projectField, "prototype"));
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NesessaryDefaultValueProblem.Value{0}is_used_as_default_value_for_field{1}in_project{2}_The_field{3}can_not_be_empty_in_this_project", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The value is escaped before it is appended, so a presentation containing characters
            // such as < or & shows as text and not as markup.
            builderContext.append(HtmlStringUtil.html(((FieldImpl) DnqUtils.getPersistentClassInstance(NesessaryDefaultValueProblem.this.getField(), "Field")).getPresentation(NesessaryDefaultValueProblem.this.getField())));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(fieldName));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // IssueFolderImpl.getNullName() is passed as the fallback for the project's name
            // property.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(projectField, "project")), "name", String.class, IssueFolderImpl.getNullName())));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(fieldName));
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
  }

  /**
   * The order is fixed: the can-be-empty solution is first in every case, and the replace solution
   * is second when it is present. The replace solution receives null as its second argument.
   */
  public List<ProblemSolution> getSolutions() {
    List<ProblemSolution> result = ListSequence.fromList(new ArrayList<ProblemSolution>());
    final Entity field = this.getField();
    final Entity projectField = this.getProjectField();
    ListSequence.fromList(result).addElement(new ChangeCanBeEmptySettingSolution(field, projectField));
    if (this.hasValueToReplaceWith()) {
      ListSequence.fromList(result).addElement(new ReplaceDefaultValueSolution(field, null, projectField));
    }
    return result;
  }

  /**
   * Equality holds only when the other problem is also an instance of this class and the
   * superclass comparison agrees. A different problem type for the same field therefore does not
   * match.
   */
  protected boolean blindlyEquals(DeleteFieldProblem o) {
    return o instanceof NesessaryDefaultValueProblem && super.blindlyEquals(o);
  }
}
