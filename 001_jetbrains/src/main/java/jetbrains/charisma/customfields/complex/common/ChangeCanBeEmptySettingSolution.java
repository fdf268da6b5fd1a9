/*
 * Problem solution that allows a project field to be empty and removes one value from its
 * defaultValues. Unlike its siblings, it extends ProblemSolution directly and keeps the project
 * field and value itself. It therefore defines its own equality and hash code over that pair. The
 * description is built in the constructor from three bold, localized placeholders.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

public class ChangeCanBeEmptySettingSolution extends ProblemSolution {
  /**
   * Both references are set once in the constructor and then read by apply, blindlyEquals and
   * hashCode. hashCode needs both to be non-null.
   */
  private final Entity projectField;
  private final Entity field;

  public ChangeCanBeEmptySettingSolution(final Entity field, final Entity projectField) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("ChangeCanBeEmptySettingSolution.Allow_the_{field_prototype_name}_field_to_have_empty_value_in_the_{1}_project_and_then_remove_{field_name}_value", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // The closures capture the constructor parameters, since the fields are assigned only
          // after super returns.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(projectField, "prototype"), "name", String.class, null)));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(projectField, "project"), "name", String.class, IssueFolderImpl.getNullName())));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(field, "name", String.class, null)));
            builderContext.append("</span>");
          }
        }});
      }
    }, false));
    this.projectField = projectField;
    this.field = field;
  }

  @Override
  public void apply() {
    // Only the flag and defaultValues change. Unlike the fix-issues variant, issue values are left
    // untouched and no flush is done.
    PrimitiveAssociationSemantics.set(projectField, "canBeEmpty", true, Boolean.class);
    DirectedAssociationSemantics.removeToMany(projectField, "defaultValues", this.field);
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution otherSolution) {
    // Any other solution type, and null, is rejected here before the cast.
    if(!(otherSolution instanceof ChangeCanBeEmptySettingSolution)) {
      return false;
    }
    ChangeCanBeEmptySettingSolution that = (ChangeCanBeEmptySettingSolution)otherSolution;
    // Entities are compared with EntityOperations.equals on both the project field and the value,
    // not by reference identity.
    return EntityOperations.equals(that.projectField, this.projectField) && EntityOperations.equals(that.field, this.field);
  }

  @Override
  public int hashCode() {
    // Sum of the two entity hashes, e.g. hashes 3 and 4 give 7. It agrees with blindlyEquals as
    // long as equal entities hash equally.
    return projectField.hashCode() + field.hashCode();
  }
}
