/*
 * Serves as the base for solutions that replace an agile board's field with another chosen field.
 * The constructor builds a localized caption naming the field to be replaced and keeps the
 * candidate variants. A chosen replacement is stored through setReplaceWith, and canBeApplied
 * reports true only once that choice is non-null.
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

public abstract class ReplaceAgileFieldSolution extends ProblemSolution {
  private final Iterable<Entity> variants;
  /**
   * Holds the chosen replacement; it stays null until setReplaceWith is called.
   */
  private Entity myReplaceWith;

  public ReplaceAgileFieldSolution(final Entity prototype, Iterable<Entity> variants) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReplaceAgileFieldSolution.Replace_the_{0}_field_with_another_field", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // The caption reads the plain "name" property of the entity passed as prototype,
            // HTML-escaped, rather than a presentation name.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)));
            builderContext.append("</span>");
          }
        }});
      }
    }, false));
    this.variants = variants;
  }

  public Iterable<Entity> getVariants() {
    return variants;
  }

  @Override
  public boolean canBeApplied() {
    // Returns false until a replacement has been chosen; passing null to setReplaceWith makes it
    // false again.
    return !(EntityOperations.equals(getReplaceWith(), null));
  }

  @Override
  public String getTemplate() {
    // Returns a constant template identifier that matches this class's simple name.
    return "ReplaceAgileFieldSolution";
  }

  public Entity getReplaceWith() {
    return myReplaceWith;
  }

  public void setReplaceWith(Entity value) {
    myReplaceWith = value;
  }
}
