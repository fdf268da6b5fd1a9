/*
 * Describes a problem in which a value is the global default of a field prototype, so it becomes
 * the default each time the field is attached to a project. getSolutions always offers removing
 * that default, and adds replacing it when a replacement value is available. getMessage renders
 * the field's presentation and the prototype's name into a localized message, each escaped and
 * shown in bold.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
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

public class NotNesessaryDefaultPrototypeValueProblem extends DefaultPrototypeValueProblem {

  /**
   * The defaults entity carries the "prototype" link that getMessage uses to name the field.
   */
  public NotNesessaryDefaultPrototypeValueProblem(final Entity field, Entity defaults) {
    super(field, defaults);
  }

  /**
   * The removal solution always comes first. The replacement solution is added only when
   * hasValueToReplaceWith returns true, and both solutions receive the same field and defaults.
   */
  public List<ProblemSolution> getSolutions() {
    List<ProblemSolution> solutions = ListSequence.fromList(new ArrayList<ProblemSolution>());
    final Entity field = this.getField();
    final Entity defaults = this.getDefaults();
    ListSequence.fromList(solutions).addElement(new RemoveDefaultPrototypeValueSolution(field, defaults));
    if (this.hasValueToReplaceWith()) {
      ListSequence.fromList(solutions).addElement(new ReplacePrototypeDefaultValueSolution(field, defaults));
    }
    return solutions;
  }

  /**
   * Fills two placeholders: {0} holds the field's presentation and {1} holds the prototype's name.
   * Each closure appends its own bold span.
   */
  public String getMessage() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotNesessaryDefaultPrototypeValueProblem.Value{0}is_used_as_the_global_default_value_for_the{1}field_That_is_the_value_is_used_as_the_default_each_time_the_field_is_attached_to_a_project", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(((FieldImpl) DnqUtils.getPersistentClassInstance(NotNesessaryDefaultPrototypeValueProblem.this.getField(), "Field")).getPresentation(NotNesessaryDefaultPrototypeValueProblem.this.getField())));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The prototype is read from the defaults entity twice: once to resolve its persistent
            // class and once as the argument to getNamePresentation.
            builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((AssociationSemantics.getToOne(NotNesessaryDefaultPrototypeValueProblem.this.getDefaults(), "prototype")), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(NotNesessaryDefaultPrototypeValueProblem.this.getDefaults(), "prototype"))));
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
  }

  /**
   * Returns false for any problem that is not an instance of this class, so a problem of another
   * type about the same field is never treated as equal. Otherwise the superclass comparison
   * decides.
   */
  protected boolean blindlyEquals(DeleteFieldProblem o) {
    if (!(o instanceof NotNesessaryDefaultPrototypeValueProblem)) {
      return false;
    }
    return super.blindlyEquals(o);
  }
}
