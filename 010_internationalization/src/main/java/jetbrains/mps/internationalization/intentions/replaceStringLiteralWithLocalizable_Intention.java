/*
 * Replaces a Java StringLiteral with a LocalizableExpression made of a single TextPart that holds
 * the literal's value. execute builds the new node detached, puts it in the literal's place, adds
 * the internationalization language to the model and then calls regenerateId on the replacement.
 * No applicability check is overridden here, and the action is not offered from child nodes.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.behavior.LocalizableMessage_Behavior;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.Language;
import jetbrains.mps.smodel.ModuleRepositoryFacade;
import jetbrains.mps.smodel.SNode;

public class replaceStringLiteralWithLocalizable_Intention extends BaseIntention implements Intention {
  public String getConcept() {
    return "jetbrains.mps.baseLanguage.structure.StringLiteral";
  }

  public boolean isParameterized() {
    return false;
  }

  public boolean isErrorIntention() {
    return false;
  }

  public boolean isAvailableInChildNodes() {
    return false;
  }

  public String getDescription(SNode node, EditorContext editorContext) {
    return "replace StringLiteral with localizable expression";
  }

  public void execute(SNode node, EditorContext editorContext) {
    SNode localizableExpression = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.LocalizableExpression", null);
    SNode text = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.TextPart", null);
    // The literal's value property becomes the part's text, so "Hello" yields parts [TextPart
    // "Hello"]; the literal node itself is not kept.
    SPropertyOperations.set(text, "text", SPropertyOperations.getString(node, "value"));
    ListSequence.fromList(SLinkOperations.getTargets(localizableExpression, "parts", true)).addElement(text);
    SNodeOperations.replaceWithAnother(node, localizableExpression);
    SNodeOperations.getModel(node).addLanguage(((Language)ModuleRepositoryFacade.getInstance().getModule("jetbrains.mps.internationalization", Language.class)).getModuleReference());
    // Runs after the replacement, so the new node is already in the tree when it is called.
    LocalizableMessage_Behavior.call_regenerateId_6315199062417437906(localizableExpression);
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }


}
