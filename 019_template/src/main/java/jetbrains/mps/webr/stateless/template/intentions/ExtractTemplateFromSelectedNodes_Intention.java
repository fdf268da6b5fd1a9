/*
 * Offers "Extract template" on an XML Content node whose containing root is a Template. When
 * chosen, it runs an ExtractTemplateRefactoring built from the editor context.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class ExtractTemplateFromSelectedNodes_Intention extends BaseIntention implements Intention {
  public ExtractTemplateFromSelectedNodes_Intention() {
  }
  public String getConcept() {
    return "jetbrains.mps.xml.structure.Content";
  }
  public boolean isParameterized() {
    return false;
  }
  public boolean isErrorIntention() {
    return false;
  }
  public boolean isAvailableInChildNodes() {
    // False here, unlike the CSS intentions in this package that return true.
    return false;
  }
  public String getDescription(final jetbrains.mps.smodel.SNode node, final jetbrains.mps.nodeEditor.EditorContext editorContext) {
    return "Extract template";
  }
  public boolean isApplicable(final jetbrains.mps.smodel.SNode node, final jetbrains.mps.nodeEditor.EditorContext editorContext) {
    if (!(isApplicableToNode(node, editorContext))) {
      return false;
    }
    return true;
  }
  public boolean isApplicableToNode(final jetbrains.mps.smodel.SNode node, final jetbrains.mps.nodeEditor.EditorContext editorContext) {
    // Applicability depends only on the root's concept, not on what is selected.
    return SNodeOperations.isInstanceOf(SNodeOperations.getContainingRoot(node), "jetbrains.mps.webr.stateless.template.structure.Template");
  }
  public void execute(final jetbrains.mps.smodel.SNode node, final jetbrains.mps.nodeEditor.EditorContext editorContext) {
    // The node argument is not passed on; the refactoring works from the editor's selected nodes.
    new ExtractTemplateRefactoring(editorContext).run();
  }
  public String getLocationString() {
    return "jetbrains.mps.webr.stateless.template.intentions";
  }
}
