/*
 * Offers, as a fix for a problem, to delete one agile entity. The label shown to the user is built
 * once, at construction, as localized HTML naming the agile. Applying the solution removes that
 * entity from the store. Two solutions compare equal when they target the same agile.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DeleteAgileSolution extends ProblemSolution {
  private final Entity agile;

  public DeleteAgileSolution(final Entity agile) {
    // The label is rendered before the field is assigned, so the closures read the constructor
    // parameter rather than this.agile.
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DeleteAgileSolution.Remove_agile_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The agile's name is HTML-escaped before it is wrapped in the bold span, so any
            // markup in a name shows as plain text.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(agile, "name", String.class, null)));
            builderContext.append("</span>");
          }
        });
      }
    }, false));
    this.agile = agile;
  }

  @Override
  public void apply() {
    EntityOperations.remove(agile);
  }

  @Override
  public int hashCode() {
    // The hash depends only on the target agile, which matches the comparison in blindlyEquals.
    return ((DeleteAgileSolution) this).agile.hashCode();
  }

  @Override
  protected boolean blindlyEquals(final ProblemSolution solution) {
    if (solution instanceof DeleteAgileSolution) {
      return EntityOperations.equals(((DeleteAgileSolution) solution).agile, this.agile);
    }
    return false;
  }
}
