/*
 * Offers a fix for a problem by removing a field from a defaults entity's "defaultValues" to-many
 * link. The constructor builds an HTML message naming the field and the prototype of the defaults,
 * then passes it to the parent constructor together with the field and defaults. apply later reads
 * those two entities back through the parent's getters.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RemoveDefaultPrototypeValueSolution extends PrototypeDefaultValueSolution {

  public RemoveDefaultPrototypeValueSolution(final Entity field, final Entity defaults) {
    // The message is written line by line with indents and reads roughly "Remove value <b>field
    // name</b> form defaults of field <b>prototype name</b> .".
    super(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Remove value");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        // The name is HTML-escaped before it goes between the bold tags, so markup inside a field
        // name shows as text.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("form defaults of field");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<b>");
        // The prototype is reached through the defaults' to-one "prototype" link.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(defaults, "prototype"), "name", String.class, null)));
        builderContext.append("</b>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(".");
        builderContext.appendNewLine();
      }
    }, false), field, defaults);
  }

  @Override
  public void apply() {
    // Only the association is removed.
    DirectedAssociationSemantics.removeToMany(getDefaults(), "defaultValues", getField());
  }

  @Override
  protected boolean blindlyEquals(ProblemSolution solution) {
    // The type check keeps a different solution subclass with the same field and defaults from
    // counting as equal.
    return solution instanceof RemoveDefaultPrototypeValueSolution && super.blindlyEquals(solution);
  }
}
