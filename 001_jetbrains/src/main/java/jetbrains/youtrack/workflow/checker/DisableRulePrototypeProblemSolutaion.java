/*
 * Offers unlinking one rule from every project in a given group at once, with a localized HTML
 * label that names only the rule. apply walks the stored projects and removes each one from the
 * rule's "projects" link. Equality and hashing combine the rule with the projects object taken as
 * a whole.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DisableRulePrototypeProblemSolutaion extends ProblemSolution {
  private final Entity rule;
  private final Iterable<Entity> projects;

  /**
   * The projects Iterable is kept by reference and only iterated when apply runs, so it must still
   * be iterable at that point.
   */
  public DisableRulePrototypeProblemSolutaion(final Entity rule, final Iterable<Entity> projects) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DisableRulePrototypeProblemSolutaion.Disable_the_rule_{0}_You_will_be_able_to_fix_it_later_and_enable_it_again_in_project_settings", builderContext, new Object[]{
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext ruleBuilder) {
              ruleBuilder.append("<span class=\"bold\">");
              ruleBuilder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(rule, "name", String.class, null)));
              ruleBuilder.append("</span>");
            }
          },
        });
      }
    }, false));
    this.rule = rule;
    this.projects = projects;
  }

  public void apply() {
    // Each project is unlinked separately; an empty iterable leaves the rule unchanged.
    Sequence.fromIterable(this.projects).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(DisableRulePrototypeProblemSolutaion.this.rule, "projects", it);
      }
    });
  }

  public int hashCode() {
    // Multiplies the two hashes, e.g. rule hash 3 and projects hash 5 give 15; a zero hash on
    // either side makes the result 0.
    return this.rule.hashCode() * projects.hashCode();
  }

  protected boolean blindlyEquals(ProblemSolution _solution) {
    if (_solution == null || !(_solution instanceof DisableRulePrototypeProblemSolutaion)) {
      return false;
    }
    DisableRulePrototypeProblemSolutaion that = (DisableRulePrototypeProblemSolutaion) _solution;
    // The rule is compared with Entity.equals and the projects with whatever equals the Iterable
    // implementation provides, not element by element.
    return nullSafeEqualsRule(that.rule, this.rule) && nullSafeEqualsProjects(that.projects, this.projects);
  }

  /**
   * Two nulls count as equal; a null on only one side is unequal.
   */
  private static boolean nullSafeEqualsProjects(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean nullSafeEqualsRule(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
