/*
 * Converts an XML ContentList into a LocalizableContent node whose parts mirror the list's content
 * items, then puts the new node in the list's place. execute walks a snapshot of the content
 * children and maps each one to a part. It then replaces the list, adds the internationalization
 * language to the model and finally calls regenerateId on the new node. The intention is offered
 * only on the ContentList node itself, not from its children.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.internal.collections.runtime.IVisitor;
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
import java.util.ArrayList;

public class convertContentListToLocalizedListOfContent_Intention extends BaseIntention implements Intention {
  public String getConcept() {
    return "jetbrains.mps.xml.structure.ContentList";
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
    return "convert content list to localized list of content";
  }

  public void execute(final SNode node, EditorContext editorContext) {
    // Created with no model; it is filled first and attached only by the replacement below.
    final SNode localizableContent = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.LocalizableContent", null);
    // The children are copied into a new ArrayList first. The expression and content branches
    // reattach existing nodes under new parents, which takes them out of this content link while
    // it is being walked.
    ListSequence.fromList(new ArrayList<SNode>(SLinkOperations.getTargets(node, "content", true))).visitAll(new IVisitor<SNode>() {
      public void visit(SNode it) {
        // Example: content [Text "Hello ", a DollarControl with expression e, an element] becomes
        // parts [TextPart "Hello ", ExpressionParameter holding e, ContentParameter holding the
        // element], in the same order.
        if (SNodeOperations.isInstanceOf(it, "jetbrains.mps.xml.structure.Text")) {
          SNode text = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.TextPart", null);
          // Only the string is copied; the Text node itself stays with the old list.
          SPropertyOperations.set(text, "text", SPropertyOperations.getString(SNodeOperations.cast(it, "jetbrains.mps.xml.structure.Text"), "text"));
          ListSequence.fromList(SLinkOperations.getTargets(localizableContent, "parts", true)).addElement(text);
        } else if (SNodeOperations.isInstanceOf(it, "jetbrains.mps.webr.dxml.structure.DollarControl")) {
          SNode expression = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.ExpressionParameter", null);
          SLinkOperations.setTarget(expression, "expression", SLinkOperations.getTarget(SNodeOperations.cast(it, "jetbrains.mps.webr.dxml.structure.DollarControl"), "expression", true), true);
          ListSequence.fromList(SLinkOperations.getTargets(localizableContent, "parts", true)).addElement(expression);
        } else {
          SNode content = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.ContentParameter", null);
          SLinkOperations.setTarget(content, "content", it, true);
          ListSequence.fromList(SLinkOperations.getTargets(localizableContent, "parts", true)).addElement(content);
        }
      }
    });
    SNodeOperations.replaceWithAnother(node, localizableContent);
    // The language module is looked up by name and cast to Language. regenerateId runs last, once
    // the new node is in the tree.
    SNodeOperations.getModel(node).addLanguage(((Language)ModuleRepositoryFacade.getInstance().getModule("jetbrains.mps.internationalization", Language.class)).getModuleReference());
    LocalizableMessage_Behavior.call_regenerateId_6315199062417437906(localizableContent);
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }


}
