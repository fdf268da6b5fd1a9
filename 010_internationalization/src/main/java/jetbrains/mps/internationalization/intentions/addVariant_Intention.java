/*
 * Offers an "add variant" action on a LocalizableMessage that has no variants yet and is not
 * itself a LocalizableVariant. isApplicable only defers to isApplicableToNode. execute creates one
 * LocalizableVariant child and sets a plurality count of one on that variant's first part.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class addVariant_Intention extends BaseIntention implements Intention {
  public String getConcept() {
    return "jetbrains.mps.internationalization.structure.LocalizableMessage";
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
    return "add variant";
  }

  public boolean isApplicable(SNode node, EditorContext editorContext) {
    if (!(this.isApplicableToNode(node, editorContext))) {
      return false;
    }
    return true;
  }

  public boolean isApplicableToNode(SNode node, EditorContext editorContext) {
    // Both checks must hold, so a node with any child in its variant link is rejected and the
    // action can only add the first variant.
    return !(SNodeOperations.isInstanceOf(node, "jetbrains.mps.internationalization.structure.LocalizableVariant")) && ListSequence.fromList(SLinkOperations.getTargets(node, "variant", true)).isEmpty();
  }

  public void execute(SNode node, EditorContext editorContext) {
    SLinkOperations.addNewChild(node, "variant", "jetbrains.mps.internationalization.structure.LocalizableVariant");
    // The variant list was empty before this call, so the first variant here is the one just
    // added. This line expects that variant to already hold a part, casts its first part to
    // PluralityPart and sets count to "one".
    SPropertyOperations.set(SNodeOperations.cast(ListSequence.fromList(SLinkOperations.getTargets(ListSequence.fromList(SLinkOperations.getTargets(node, "variant", true)).first(), "parts", true)).first(), "jetbrains.mps.internationalization.structure.PluralityPart"), "count", "one");
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }


}
