/*
 * Problem solution that turns off auto-attachment for a custom field prototype and drops one value
 * from its defaults. The constructor renders a localized description with the prototype name in
 * bold and hands it to the base class as a finished string. apply later changes the stored
 * entities.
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

public class ChangeAttachPrototypeSettingsSolutions extends PrototypeDefaultValueSolution {
  public ChangeAttachPrototypeSettingsSolutions(final Entity field, final Entity defaults) {
    // The message is rendered once, here. The closure reads the prototype name through the
    // captured defaults parameter, so the text does not follow later renames.
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("ChangeAttachPrototypeSettingsSolutions.Make_field_{0}_not_auto-attached_and_remove_its_default_value", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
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

    // The flag is written on the prototype reached through defaults, not on defaults itself. The
    // field is then taken out of the defaultValues to-many link.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(defaults, "prototype"), "autoAttached", false, Boolean.class);
    DirectedAssociationSemantics.removeToMany(defaults, "defaultValues", this.getField());
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution otherSolution) {
    // Matches only solutions of this type, then defers to the base class comparison.
    return otherSolution instanceof ChangeAttachPrototypeSettingsSolutions && super.blindlyEquals(otherSolution);
  }

}
