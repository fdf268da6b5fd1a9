/*
 * Offers a fix for a field-value problem that clears one value from every issue using it within a
 * project field. The constructor builds the fix's HTML description once, from the value's name,
 * the prototype field's name and the project's name. It passes that text to the superclass with
 * the field and project field, which later feed equality and apply.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RemoveValueFromIssuesSolution extends FixIssuesSolution {
  public RemoveValueFromIssuesSolution(Entity field, Entity projectField) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Remove all usages of field value ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        // The value's name is HTML-escaped before insertion, so markup in a name shows as text.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("in field");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        // The field name comes from the prototype reached through the project field, not from the
        // project field itself.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(projectField, "prototype")), "name", String.class, null)));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("of project");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        // A project without a name falls back to "<noname>", which is escaped like the other
        // names.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((AssociationSemantics.getToOne(projectField, "project")), "name", String.class, "<noname>")));
        builderContext.append("</b>");
        builderContext.appendNewLine();
      }
    }, false), field, projectField);
  }

  /**
   * The exact-type check keeps another solution kind with the same field pair from counting as
   * equal.
   */
  protected boolean blindlyEquals(ProblemSolution solution) {
    return solution instanceof RemoveValueFromIssuesSolution && super.blindlyEquals(solution);
  }

  public void apply() {
    // Passing null as the replacement clears the value from matching issues rather than swapping
    // in another value.
    ProjectFieldsUtil.replaceValueInIssues(this.getProjectField(), this.getField(), null);
  }

}
