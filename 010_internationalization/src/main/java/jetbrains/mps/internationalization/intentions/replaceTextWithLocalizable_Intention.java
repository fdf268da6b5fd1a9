/*
 * Replaces an XML Text node with a LocalizableContent whose only part is a TextPart carrying the
 * same string. It follows the same steps as the other replacement intentions: build the node
 * detached, copy the text, put it in place, add the internationalization language to the model,
 * then call regenerateId on the new node.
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

public class replaceTextWithLocalizable_Intention extends BaseIntention implements Intention {
  public String getConcept() {
    return "jetbrains.mps.xml.structure.Text";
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
    return "replace text with localizable content";
  }

  public void execute(SNode node, EditorContext editorContext) {
    // Created with no model; it enters the tree only through replaceWithAnother below.
    SNode localizableContent = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.LocalizableContent", null);
    SNode text = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.TextPart", null);
    // Only the text property is copied, so Text "Sign in" gives parts [TextPart "Sign in"]. Unlike
    // the ContentList conversion, no parameters are produced.
    SPropertyOperations.set(text, "text", SPropertyOperations.getString(node, "text"));
    ListSequence.fromList(SLinkOperations.getTargets(localizableContent, "parts", true)).addElement(text);
    SNodeOperations.replaceWithAnother(node, localizableContent);
    // The module is fetched by name from the repository and cast to Language before its reference
    // is added.
    SNodeOperations.getModel(node).addLanguage(((Language)ModuleRepositoryFacade.getInstance().getModule("jetbrains.mps.internationalization", Language.class)).getModuleReference());
    LocalizableMessage_Behavior.call_regenerateId_6315199062417437906(localizableContent);
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }


}
