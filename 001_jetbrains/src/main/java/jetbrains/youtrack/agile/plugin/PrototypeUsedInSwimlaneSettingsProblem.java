/*
 * Reports that a custom field prototype is used by an agile board to identify swimlanes. The
 * constructor receives the swimlane settings entity, not the board, and resolves the board through
 * the settings' "parent" link. The message names the field and that board, both HTML-escaped and
 * bolded. The two offered solutions are deleting the board or disabling its swimlanes; no field
 * replacement is proposed.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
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

public class PrototypeUsedInSwimlaneSettingsProblem extends AgilePrototypeProblem {
  public PrototypeUsedInSwimlaneSettingsProblem(Entity prototype, Entity settings) {
    // The board passed to the superclass is the "parent" of the settings entity, so later uses of
    // agile in this class refer to that board.
    super(prototype, ((Entity) AssociationSemantics.getToOne(settings, "parent")));
  }

  @Override
  public String getMessage() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("PrototypeUsedInSwimlaneSettingsProblem.Custom_field_{0}_is_used_in_agile_{1}_to_identify_a_swimlane", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype)));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(agile, "name", String.class, null)));
            builderContext.append("</span>");
          }
        }});
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  protected boolean blindlyEquals(DeletePrototypeProblem that) {
    // Restricts equality to problems of this same kind, on top of the superclass check.
    return super.blindlyEquals(that) && (that instanceof PrototypeUsedInSwimlaneSettingsProblem);
  }

  @Override
  public List<ProblemSolution> getSolutions() {
    List<ProblemSolution> solutions = ListSequence.fromList(new ArrayList<ProblemSolution>());
    ListSequence.fromList(solutions).addElement(new DeleteAgileSolution(agile));
    // Disabling swimlanes is listed second, after board deletion, and both are always present.
    ListSequence.fromList(solutions).addElement(new DisableSwimlanesSolution(agile));
    return solutions;
  }
}
