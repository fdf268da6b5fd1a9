/*
 * Replaces a JavaScript StringLiteral whose text child is a plain Text with a
 * LocalizableJsExpression holding one TextPart that carries the same string. isApplicable only
 * defers to isApplicableToNode, and execute relies on that check because it casts the text child
 * to Text. After the swap it adds the internationalization language to the model and calls
 * regenerateId on the new node.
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

public class replaceJsStringLiteralWithLocalizable_Intention extends BaseIntention implements Intention {
  public String getConcept() {
    return "webr.javascript.structure.StringLiteral";
  }

  public boolean isParameterized() {
    return false;
  }

  public boolean isErrorIntention() {
    return false;
  }

  public boolean isAvailableInChildNodes() {
    return true;
  }

  public String getDescription(SNode node, EditorContext editorContext) {
    return "replace StringLiteral with localizable expression";
  }

  public boolean isApplicable(SNode node, EditorContext editorContext) {
    if (!(this.isApplicableToNode(node, editorContext))) {
      return false;
    }
    return true;
  }

  public boolean isApplicableToNode(SNode node, EditorContext editorContext) {
    // Rejects literals whose text child is some other concept. The intention is also offered when
    // the caret is inside the literal's children.
    return SNodeOperations.isInstanceOf(SLinkOperations.getTarget(node, "text", true), "webr.javascript.structure.Text");
  }

  public void execute(SNode node, EditorContext editorContext) {
    SNode le = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.LocalizableJsExpression", null);
    SNode text = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.TextPart", null);
    // Reads the Text child's value property into the part's text property. For a literal reading
    // "Save", the new node has parts [TextPart "Save"].
    SPropertyOperations.set(text, "text", SPropertyOperations.getString(SNodeOperations.cast(SLinkOperations.getTarget(node, "text", true), "webr.javascript.structure.Text"), "value"));
    ListSequence.fromList(SLinkOperations.getTargets(le, "parts", true)).addElement(text);
    SNodeOperations.replaceWithAnother(node, le);
    // Looks up the internationalization language module by name; the cast expects the repository
    // to return a Language.
    SNodeOperations.getModel(node).addLanguage(((Language)ModuleRepositoryFacade.getInstance().getModule("jetbrains.mps.internationalization", Language.class)).getModuleReference());
    LocalizableMessage_Behavior.call_regenerateId_6315199062417437906(le);
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }


}
