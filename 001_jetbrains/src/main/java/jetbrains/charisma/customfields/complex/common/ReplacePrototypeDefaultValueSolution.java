/*
 * A problem solution that swaps one value in a prototype's defaults for another value the user
 * picks. The constructor builds a localized HTML description that names, in bold, the old value
 * and the prototype of the defaults. Both are passed to PrototypeDefaultValueSolution, which
 * supplies getField and getDefaults. The new value starts unset; canBeApplied stays false until
 * setNewValue gives one, and apply then rewrites the defaults' defaultValues link. Equality and
 * hash code include the new value, so two solutions that differ only in the chosen replacement are
 * distinct.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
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

public class ReplacePrototypeDefaultValueSolution extends PrototypeDefaultValueSolution {
  /**
   * The replacement entity; null until setNewValue is called, and read by canBeApplied, apply,
   * hashCode and blindlyEquals.
   */
  private Entity myNewValue;
  public ReplacePrototypeDefaultValueSolution(final Entity oldValue, final Entity defaults) {
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        final Localizer localizer = ((Localizer)ServiceLocator.getBean("localizer"));
        localizer.localizedMsgForTemplateContent("ReplacePrototypeDefaultValueSolution.Replace{0}with_another_value_in_defaults_for_the{1}field", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            // Names are HTML-escaped before being wrapped in the bold span, since the message is
            // stored as markup.
            builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(oldValue, "name", String.class, null))));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null))));
            builderContext.append("</span>");
          }
        }});
      }
    }, false), oldValue, defaults);
  }

  public void apply() {
    final Entity defaults = getDefaults();
    // The old value (getField) is removed first, and the new value is then linked under the same
    // defaults entity.
    DirectedAssociationSemantics.removeToMany(defaults, "defaultValues", getField());
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        Entity addend = getNewValue();
        DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
        // Keeps the defaultValues order. The defaults' association counter is raised by 256, e.g.
        // 512 to 768, and the value returned by that set becomes the new element's order, placing
        // it after existing entries. The counter must be non-null, since it is unboxed before the
        // addition.
        return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", ((Integer)PrimitiveAssociationSemantics.get(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, null)) + 256, Integer.class), Integer.class);
      }
    }.invoke();
  }

  /**
   * Names the template used to render this solution; note it differs in wording from the class
   * name.
   */
  public String getTemplate() {
    return "ReplaceDefaultPrototypeValueSolution";
  }

  public boolean canBeApplied() {
    return !(EntityOperations.equals(getNewValue(), null));
  }

  /**
   * Adds 0 for an unset new value, matching blindlyEquals, which treats two null new values as
   * equal.
   */
  public int hashCode() {
    return super.hashCode() + (EntityOperations.equals(getNewValue(), null) ? 0 : getNewValue().hashCode());
  }

  /**
   * Only solutions of this class can match; beyond the parent's checks, their new values must be
   * equal as entities.
   */
  protected boolean blindlyEquals(ProblemSolution solution) {
    if(!(solution instanceof ReplacePrototypeDefaultValueSolution)) {
      return false;
    }
    ReplacePrototypeDefaultValueSolution that = (ReplacePrototypeDefaultValueSolution)solution;
    return super.blindlyEquals(that) && EntityOperations.equals(this.getNewValue(), that.getNewValue());
  }

  public Entity getNewValue() {
    return myNewValue;
  }

  public void setNewValue(Entity value) {
    myNewValue = value;
  }
}
