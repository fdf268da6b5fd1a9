/*
 * Offers a fix for a problem by deleting a project custom field after clearing its values. The
 * constructor renders an indented, localized line ending in a newline that names the field's
 * prototype and its project in bold, HTML-escaped text. Equality and hashing depend on the field
 * entity alone.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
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

public class RemoveFieldSolution extends ProblemSolution {

  private final Entity field;

  /**
   * The description closures capture the field parameter, since the instance field is assigned
   * only after super returns.
   */
  public RemoveFieldSolution(final Entity field) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        ((Localizer) ServiceLocator.<Localizer>getBean("localizer")).localizedMsgForTemplateContent("RemoveFieldSolution.Remove_field_{0}_and_clear_all_its_usages_from_project_{1}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _context) {
                _context.append("<span class=\"bold\">");
                _context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Entity, String>get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null)));
                _context.append("</span>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _context) {
                _context.append("<span class=\"bold\">");
                // A project with no name is shown as IssueFolderImpl.getNullName().
                _context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Entity, String>get(AssociationSemantics.<Entity>getToOne(field, "project"), "name", String.class, IssueFolderImpl.getNullName())));
                _context.append("</span>");
              }
            }});
        builderContext.appendNewLine();
      }
    }, false));
    this.field = field;
  }

  @Override
  public void apply() {
    (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).clearValuesSafe(field);
    EntityOperations.remove(field);
  }

  @Override
  public int hashCode() {
    // Uses only field, matching blindlyEquals, which compares nothing else.
    return field.hashCode();
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    // instanceof is false for null, so a null solution is never equal.
    return solution instanceof RemoveFieldSolution && EntityOperations.equals(field, ((RemoveFieldSolution) solution).field);
  }
}
