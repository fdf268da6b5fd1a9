/*
 * Reports a problem involving a field and the defaults of a custom field prototype, and offers
 * ways to resolve it. getSolutions always proposes changing the attach settings and the
 * can-be-empty settings. It adds replacing the default value only when hasValueToReplaceWith
 * reports one. getMessage builds localized HTML that names the field and the prototype, each
 * escaped and shown in bold. The field and defaults entities come from the superclass constructor.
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

public class NesessaryDefaultPrototypeValueProblem extends DefaultPrototypeValueProblem {

  public NesessaryDefaultPrototypeValueProblem(Entity field, Entity defaults) {
    super(field, defaults);
  }

  /**
   * Solutions are listed in a fixed order: attach settings, can-be-empty settings, then the
   * optional replacement.
   */
  public List<ProblemSolution> getSolutions() {
    List<ProblemSolution> solutions = ListSequence.fromList(new ArrayList<ProblemSolution>());
    Entity field = getField();
    Entity defaults = getDefaults();

    ListSequence.fromList(solutions).addElement(new ChangeAttachPrototypeSettingsSolutions(field, defaults));
    ListSequence.fromList(solutions).addElement(new ChangeCanBeEmptyPrototypeSettingsSolution(field, defaults));
    if (hasValueToReplaceWith()) {
      ListSequence.fromList(solutions).addElement(new ReplacePrototypeDefaultValueSolution(field, defaults));
    }
    return solutions;
  }

  /**
   * The localized template gets two fragments for its {0} and {1} slots. One is the field's
   * presentation; the other is the name of the prototype reached through the defaults' "prototype"
   * link. Each is HTML-escaped inside a bold span.
   */
  public String getMessage() {
    String content = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NesessaryDefaultPrototypeValueProblem.Value{0}is_used_for_the{1}auto-attached_field_that_can_not_be_empty", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html((((FieldImpl) DnqUtils.getPersistentClassInstance(getField(), "Field"))).getPresentation(getField())));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html((((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getDefaults(), "prototype"), "AbstractCustomFieldPrototype"))).getNamePresentation(AssociationSemantics.getToOne(getDefaults(), "prototype"))));
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
    return content;
  }

  /**
   * Never equal to a problem of another class, even one sharing the base type; for the same class
   * the superclass comparison decides.
   */
  protected boolean blindlyEquals(DeleteFieldProblem o) {
    if (!(o instanceof NesessaryDefaultPrototypeValueProblem)) {
      return false;
    }
    return super.blindlyEquals(o);
  }

}
