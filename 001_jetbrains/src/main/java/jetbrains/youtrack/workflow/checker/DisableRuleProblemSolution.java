/*
 * Offers, as one choice for a reported problem, unlinking a single rule from a single project. The
 * constructor renders a localized HTML label naming both. apply removes the project from the
 * rule's "projects" link. hashCode and blindlyEquals make two solutions for the same rule and
 * project pair compare equal.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DisableRuleProblemSolution extends ProblemSolution {
  private final Entity rule;
  private final Entity project;

  public DisableRuleProblemSolution(final Entity rule, final Entity project) {
    // The label has to be built inside the super call, before the fields are set, so the closures
    // read the constructor parameters rather than this.rule and this.project.
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DisableRuleProblemSolution.Disable_the_rule_{0}_in_the_project_{1}_You_will_be_able_to_fix_it_later_and_enable_it_again_in_project_settings", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext ruleBuilder) {
              ruleBuilder.append("<span class=\"bold\">");
              ruleBuilder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(rule, "name", String.class, null)));
              ruleBuilder.append("</span>");
            }
          },
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext projectBuilder) {
              projectBuilder.append("<span class=\"bold\">");
              // Unlike the rule name, a project without a name falls back to
              // IssueFolderImpl.getNullName(); both names are HTML-escaped before going into the
              // bold span.
              projectBuilder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName())));
              projectBuilder.append("</span>");
            }
          },
        });
      }
    }, false));
    this.rule = rule;
    this.project = project;
  }

  public void apply() {
    // Only the association changes: the rule and the project both remain as entities.
    DirectedAssociationSemantics.removeToMany(rule, "projects", project);
  }

  public int hashCode() {
    // Hashes the same two entities that blindlyEquals compares, and a sum gives the same result
    // whatever order the two parts are added in.
    return rule.hashCode() + project.hashCode();
  }

  protected boolean blindlyEquals(ProblemSolution _solution) {
    if (!(_solution instanceof DisableRuleProblemSolution)) {
      return false;
    }
    DisableRuleProblemSolution that = (DisableRuleProblemSolution) _solution;
    // Both entities are compared with EntityOperations.equals rather than by reference.
    return EntityOperations.equals(that.rule, rule) && EntityOperations.equals(that.project, project);
  }
}
