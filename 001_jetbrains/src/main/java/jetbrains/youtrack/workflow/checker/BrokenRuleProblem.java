/*
 * Describes the risk that deleting a field value will break a workflow rule that uses it in a
 * given project. It extends DeleteFieldProblem with the project and rule entities. It offers
 * exactly two solutions, doing nothing or disabling the rule for that project, and renders a
 * localized HTML warning naming the value, rule and project. hashCode and blindlyEquals both
 * include project and rule, so problems for the same value but different rules or projects stay
 * distinct.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.DeleteFieldProblem;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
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

public class BrokenRuleProblem extends DeleteFieldProblem {
  private final Entity project;
  private final Entity rule;

  public BrokenRuleProblem(Entity field, Entity project, Entity rule) {
    super(field);
    this.project = project;
    this.rule = rule;
  }

  @Override
  public List<ProblemSolution> getSolutions() {
    // The list is presized for the two solutions added below, and the do-nothing choice is placed
    // first, ahead of disabling the rule.
    List<ProblemSolution> result = ListSequence.fromList(new ArrayList<ProblemSolution>(2));
    ListSequence.fromList(result).addElement(new DoNothingProblemSolution());
    ListSequence.fromList(result).addElement(new DisableRuleProblemSolution(this.rule, this.project));
    return result;
  }

  public String getMessage() {
    return ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext _ctb) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BrokenRuleProblem.Value_{0}_is_used_in_the_{1}_workflow_rule_in_the_{2}_project_If_this_value_will_be_deleted_this_rule_may_be_broken", _ctb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            it.append(HtmlStringUtil.html(((FieldImpl) DnqUtils.getPersistentClassInstance(BrokenRuleProblem.this.getField(), "Field")).getPresentation(BrokenRuleProblem.this.getField())));
            it.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            // The rule name is read with a null default, unlike the project name below.
            it.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(BrokenRuleProblem.this.rule, "name", String.class, null)));
            it.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            // A project with no name falls back to IssueFolderImpl.getNullName() instead of null.
            it.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(BrokenRuleProblem.this.project, "name", String.class, IssueFolderImpl.getNullName())));
            it.append("</span>");
          }
        }});
      }
    }, false);
  }

  @Override
  public int hashCode() {
    // Adding the project and rule hash codes keeps hashCode consistent with blindlyEquals, which
    // also compares both.
    return super.hashCode() + this.project.hashCode() + this.rule.hashCode();
  }

  @Override
  protected boolean blindlyEquals(DeleteFieldProblem o) {
    // Any other DeleteFieldProblem subtype is unequal, even for the same field.
    if (!(o instanceof BrokenRuleProblem)) {
      return false;
    }
    BrokenRuleProblem that = (BrokenRuleProblem) o;
    // Equality needs the inherited field check plus a matching project and rule, compared with
    // EntityOperations.equals rather than by reference.
    return super.blindlyEquals(that) && EntityOperations.equals(that.project, this.project) && EntityOperations.equals(that.rule, this.rule);
  }
}
