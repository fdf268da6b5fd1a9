/*
 * Problem solution that lets a prototype's defaults accept an empty value and removes one value
 * from those defaults. Its description is a localized message with the prototype name inserted in
 * bold, built in the constructor. apply performs the entity changes.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ChangeCanBeEmptyPrototypeSettingsSolution extends PrototypeDefaultValueSolution {
  public ChangeCanBeEmptyPrototypeSettingsSolution(final Entity field, final Entity defaults) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("ChangeCanBeEmptyPrototypeSettingsSolution.Allow_using_empty_value_for_the" + "{0}" + "auto-attached_field_by_default_and_remove_its_default_value" + "_" + "Please_note_that_the_empty_value_will_be_permitted_for_this_field_in_all_newly_created_projects", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Fills placeholder {0} with the prototype name, passed through HtmlStringUtil.html and
          // wrapped in a bold span. A missing name falls back to null.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)));
            builderContext.append("</span>");
          }
        }});
      }
    }, false), field, defaults);
  }

  @Override
  public void apply() {
    final Entity defaults = this.getDefaults();

    // Unlike the auto-attach solution, the canHaveNullValue flag is written on the defaults entity
    // itself, not on its prototype.
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", true, Boolean.class);
    // Removal targets the field given to the constructor, so the defaults no longer list it among
    // their default values.
    DirectedAssociationSemantics.removeToMany(defaults, "defaultValues", this.getField());
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution otherSolution) {
    // Equality requires this solution type before the base class compares the rest.
    return otherSolution instanceof ChangeCanBeEmptyPrototypeSettingsSolution && super.blindlyEquals(otherSolution);
  }
}
