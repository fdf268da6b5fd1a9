/*
 * Reports that a custom field prototype about to be deleted is still referenced by a workflow rule
 * in one or more projects. getMessage builds a localized HTML message, choosing a single-project
 * or a list wording by the number of projects, and then appends a warning that the rule may break.
 * getSolutions offers either leaving things as they are or disabling the rule in those projects.
 * blindlyEquals extends the base comparison, so two problems differ when their rule or their
 * project collection differs.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.DeletePrototypeProblem;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DeletePrototypeRuleProblem extends DeletePrototypeProblem {
  /**
   * The workflow rule that refers to the prototype. Its name property is shown in the message and
   * may be null.
   */
  private final Entity rule;
  /**
   * Projects in which the rule uses the field. getMessage traverses it more than once (size, then
   * the first element or all names), so it must support repeated iteration.
   */
  private final Iterable<Entity> projects;

  public DeletePrototypeRuleProblem(Entity prototype, Iterable<Entity> projects, Entity rule) {
    super(prototype);
    this.projects = projects;
    this.rule = rule;
  }

  @Override
  public String getMessage() {
    String description;
    // Exactly one project selects the singular template with that project's name. Zero or several
    // projects fall through to the list template. With projects A and B the third placeholder
    // reads "A, B"; with no projects it is empty.
    if (QueryOperations.getSize(projects) == 1) {
      description = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DeletePrototypeRuleProblem.Field_{0}_is_used_in_the_{1}_workflow_rule_in_{2}_project", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // Uses the prototype held by the base class, cast to its persistent class to obtain
              // the displayed name.
              builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype)));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // A rule with no name is passed as null to HtmlStringUtil.html.
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(rule, "name", String.class, null)));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // A project with no name shows IssueFolderImpl.getNullName().
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(QueryOperations.<Entity>getFirst(projects), "name", String.class, IssueFolderImpl.getNullName())));
              builderContext.append("</span>");
            }
          });
        }
      }, false);
    } else {
      description = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DeletePrototypeRuleProblem.Field_{0}_is_used_in_the_{1}_workflow_rule_in_following_projects_{2}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype)));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(rule, "name", String.class, null)));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // Maps each project to its name, with the same fallback, and joins the names with a
              // comma and a space.
              builderContext.append(HtmlStringUtil.html(IterableUtils.join(Sequence.fromIterable(projects).select(new ISelector<Entity, String>() {
                public String select(Entity it) {
                  return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, IssueFolderImpl.getNullName());
                }
              }), ", ")));
              builderContext.append("</span>");
            }
          });
        }
      }, false);
    }
    // The warning suffix is appended after either branch, outside any span.
    description += ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DeletePrototypeRuleProblem._If_this_value_will_be_deleted_this_rule_may_be_broken");
    return description;
  }


  @Override
  public List<ProblemSolution> getSolutions() {
    // DoNothingProblemSolution comes first, followed by the solution that disables the rule in the
    // same projects.
    return ListSequence.fromListAndArray(new ArrayList<ProblemSolution>(), new DoNothingProblemSolution(), new DisableRulePrototypeProblemSolutaion(rule, projects));
  }

  @Override
  protected boolean blindlyEquals(DeletePrototypeProblem problem) {
    // The base comparison must pass, and the other problem must also be a
    // DeletePrototypeRuleProblem. Any other subclass of DeletePrototypeProblem compares unequal
    // here.
    if (super.blindlyEquals(problem) && problem instanceof DeletePrototypeRuleProblem) {
      DeletePrototypeRuleProblem that = (DeletePrototypeRuleProblem) problem;
      // The projects and the rule are each compared with equals against the other problem's
      // values.
      return DeletePrototypeRuleProblem.nullSafeEqualsProjects(that.projects, this.projects) && DeletePrototypeRuleProblem.nullSafeEqualsRule(that.rule, this.rule);
    }
    return false;
  }

  /**
   * Two nulls are equal. A null and a non-null value are not equal, in either order.
   */
  private static boolean nullSafeEqualsRule(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  /**
   * Follows the same rule as nullSafeEqualsRule, applied to the project collection.
   */
  private static boolean nullSafeEqualsProjects(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
