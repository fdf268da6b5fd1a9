/*
 * Offers a fix for a problem by removing one value from a project field's default values. The
 * constructor renders a localized description with three bold, HTML-escaped placeholders: the
 * value's name, the project field's prototype name and the project's name. apply performs the
 * removal. hashCode and blindlyEquals make two solutions for the same value and project field
 * count as the same.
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

public class RemoveDefaultValueSolution extends ProblemSolution {
  private final Entity field;
  private final Entity projectField;

  public RemoveDefaultValueSolution(final Entity field, final Entity projectField) {
    // The description is built inside the super call, before the instance fields are assigned, so
    // the closures read the final constructor parameters instead.
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.<Localizer>getBean("localizer")).localizedMsgForTemplateContent("RemoveDefaultValueSolution.Remove_value{0}in_default_value_of_the{1}field_for_the{2}project", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _context) {
                _context.append("<span class=\"bold\">");
                _context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Entity, String>get(field, "name", String.class, null)));
                _context.append("</span>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _context) {
                _context.append("<span class=\"bold\">");
                _context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Entity, String>get(AssociationSemantics.<Entity>getToOne(projectField, "prototype"), "name", String.class, null)));
                _context.append("</span>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _context) {
                _context.append("<span class=\"bold\">");
                // A project without a name is shown as IssueFolderImpl.getNullName().
                _context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Entity, String>get(AssociationSemantics.<Entity>getToOne(projectField, "project"), "name", String.class, IssueFolderImpl.getNullName())));
                _context.append("</span>");
              }
            }});
      }
    }, false));

    this.field = field;
    this.projectField = projectField;
  }

  @Override
  public void apply() {
    // Here field is the default value entity and projectField owns the defaultValues link it is
    // dropped from.
    DirectedAssociationSemantics.<Entity, Entity>removeToMany(projectField, "defaultValues", field);
  }

  @Override
  public int hashCode() {
    // Adding the two hashes gives the same result whichever entity is which, while blindlyEquals
    // still compares field with field and projectField with projectField.
    return field.hashCode() + projectField.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    // A solution of any other type is never equal, and null fails this instanceof test as well.
    if (!(solution instanceof RemoveDefaultValueSolution)) {
      return false;
    }
    RemoveDefaultValueSolution that = (RemoveDefaultValueSolution) solution;
    return EntityOperations.equals(that.field, field) &&
        EntityOperations.equals(that.projectField, projectField);
  }
}
