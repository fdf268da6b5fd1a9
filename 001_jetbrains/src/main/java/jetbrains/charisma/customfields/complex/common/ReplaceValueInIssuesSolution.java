/*
 * A problem solution that replaces every use of one field value in the issues of a project field's
 * project with another value. The constructor builds a localized HTML description naming, in bold,
 * the old value, the field's prototype and the project. It passes the old value and the project
 * field to FixIssuesSolution, then stores the initial new value. apply hands the project field,
 * the old value from getField and the new value to ProjectFieldsUtil.replaceValueInIssues;
 * canBeApplied requires a non-null new value.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

public class ReplaceValueInIssuesSolution extends FixIssuesSolution {
  /**
   * The replacement entity, first set from the constructor argument and changeable later through
   * setNewValue.
   */
  private Entity myNewValue;
  public ReplaceValueInIssuesSolution(final Entity oldValue, Entity newValue, final Entity projectField) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        final Localizer localizer = ((Localizer)ServiceLocator.getBean("localizer"));
        localizer.localizedMsgForTemplateContent("ReplaceValueInIssuesSolution.Replace_all_usages_of_the{0}with_another_value_for_the{1}issue_field_in{2}project", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(oldValue, "name", String.class, null))));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "prototype"), "name", String.class, null))));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // If the field's project has no name, IssueFolderImpl.getNullName() is shown instead,
            // so the message still has text in that slot.
            builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "project"), "name", String.class, IssueFolderImpl.getNullName()))));
            builderContext.append("</span>");
          }
        }});
      }
    }, false), oldValue, projectField);
    // Stored after the super call because Java requires the parent constructor to run first; a
    // null newValue is accepted here and only blocks canBeApplied.
    setNewValue(newValue);
  }

  public String getTemplate() {
    return "ReplaceValueInIssuesSolution";
  }

  public void apply() {
    // The actual rewrite of issues is done by ProjectFieldsUtil; this method only supplies the
    // project field, the old value and the replacement.
    ProjectFieldsUtil.replaceValueInIssues(getProjectField(), getField(), getNewValue());
  }

  public boolean canBeApplied() {
    return !(EntityOperations.equals(getNewValue(), null));
  }

  /**
   * Uses the same null-to-0 rule as the prototype default solution, so the hash stays consistent
   * with blindlyEquals comparing new values.
   */
  public int hashCode() {
    return super.hashCode() + (EntityOperations.equals(getNewValue(), null) ? 0 : getNewValue().hashCode());
  }

  /**
   * Rejects other solution types first, then requires the parent's equality and equal new values,
   * where two nulls compare equal.
   */
  protected boolean blindlyEquals(ProblemSolution solution) {
    if(!(solution instanceof ReplaceValueInIssuesSolution)) {
      return false;
    }
    ReplaceValueInIssuesSolution that = (ReplaceValueInIssuesSolution)solution;
    return super.blindlyEquals(solution) && EntityOperations.equals(that.getNewValue(), this.getNewValue());
  }

  public Entity getNewValue() {
    return myNewValue;
  }

  public void setNewValue(Entity value) {
    myNewValue = value;
  }
}
