/*
 * Problem solution that allows empty values for a field in one project and clears a given value
 * from that project field's issues. The constructor renders a localized description with three
 * bold placeholders: the prototype name, the project name and the value's name. apply sets the
 * project field's canBeEmpty flag, flushes the current session, then has ProjectFieldsUtil replace
 * the value with null.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ChangeCanBeEmptySettingFixIssuesSolution extends FixIssuesSolution {
  public ChangeCanBeEmptySettingFixIssuesSolution(final Entity field, final Entity projectField) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("ChangeCanBeEmptySettingFixIssuesSolution.Allow_field" + "{0}" + "to_have_empty_value_in_project" + "{1}" + "and_clear_all_usages_of_value" + "{2}" + "_" + "Note_that_you_will_not_be_able_to_prohibit_using_empty_value_for_this_field_later", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(projectField, "prototype"), "name", String.class, null)));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // A project with no stored name is shown as IssueFolderImpl.getNullName() rather than
            // null.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(projectField, "project"), "name", String.class, IssueFolderImpl.getNullName())));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // Placeholder {2} is the name of the field argument itself, not of the project field's
            // prototype.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(field, "name", String.class, null)));
            builderContext.append("</span>");
          }
        }});
      }
    }, false), field, projectField);
  }

  @Override
  public void apply() {
    // Order matters here. The flag is set and flushed first, so the stored project field already
    // allows empty values before issue values are replaced.
    PrimitiveAssociationSemantics.set(this.getProjectField(), "canBeEmpty", true, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
    // null is passed as the replacement for the field argument, so matching issue values in this
    // project field are cleared rather than swapped for another value.
    ProjectFieldsUtil.replaceValueInIssues(this.getProjectField(), this.getField(), null);
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution otherSolution) {
    // Same pattern as the other solutions: a type check here, with the remaining comparison done
    // in the base class.
    return otherSolution instanceof ChangeCanBeEmptySettingFixIssuesSolution && super.blindlyEquals(otherSolution);
  }
}
