/*
 * A problem solution that moves a custom field's project from the field's prototype to a chosen
 * replacement prototype. The constructor renders a localized HTML message, with the prototype name
 * and project name escaped and in bold, and passes it to ProblemSolution. A replacement is set
 * through setReplaceWith, which callers can pick from the variants given to the constructor. Until
 * one is set, canBeApplied returns false. Equality and hashCode both depend on the field and the
 * chosen replacement.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReplaceFieldSolution extends ProblemSolution {
  private final Entity field;
  private final Iterable<Entity> variants;
  /**
   * Stays null until setReplaceWith is called. Setting it changes canBeApplied, hashCode and
   * blindlyEquals.
   */
  private Entity myReplaceWith;

  public ReplaceFieldSolution(final Entity field, Iterable<Entity> variants) {
    // The message has to be built inside the super call, before any field is assigned, so the
    // callbacks read the final constructor parameter field rather than this.field.
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemoveFieldSolution.Custom_field_{0}_is_used_in_project_{1}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null)));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
             public void invoke(TBuilderContext builderContext) {
               builderContext.append("<span class=\"bold\">");
               // The project name is read with IssueFolderImpl.getNullName() as the last argument,
               // whereas the prototype name above passes null.
               builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "project"), "name", String.class, IssueFolderImpl.getNullName())));
               builderContext.append("</span>");
             }
           }});
        builderContext.appendNewLine();
      }
    }, false));
    this.field = field;
    this.variants = variants;
  }

  @Override
  public void apply() {
    // Wraps the field's project in a single-element collection and moves it from the field's
    // current prototype to the chosen replacement. It relies on getReplaceWith being set, which
    // canBeApplied reports.
    CustomFieldPrototypeImpl.moveProjects(QueryOperations.singleton(AssociationSemantics.getToOne(field, "project")),
      AssociationSemantics.getToOne(field, "prototype"), getReplaceWith());
  }

  @Override
  public int hashCode() {
    // Multiplies the field's hash by the replacement's hash, or by 1 when no replacement is set;
    // for example, a field hash of 7 with no replacement gives 7. This uses the same two values
    // that blindlyEquals compares.
    return field.hashCode() * (EntityOperations.equals(getReplaceWith(), null) ? 1 : getReplaceWith().hashCode());
  }

  public Iterable<Entity> getVariants() {
    return variants;
  }

  @Override
  public boolean canBeApplied() {
    return !EntityOperations.equals(getReplaceWith(), null);
  }

  @Override
  public String getTemplate() {
    return "ReplaceFieldSolution";
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    if (solution instanceof ReplaceFieldSolution) {
      ReplaceFieldSolution that = (ReplaceFieldSolution) solution;
      // Matches only another ReplaceFieldSolution whose field and chosen replacement are both
      // equal according to EntityOperations.equals.
      return EntityOperations.equals(that.field, this.field) && EntityOperations.equals(that.getReplaceWith(), this.getReplaceWith());
    }
    return false;
  }

  public Entity getReplaceWith() {
    return myReplaceWith;
  }

  public void setReplaceWith(Entity value) {
    myReplaceWith = value;
  }
}
