// Stand-in for the language workbench (not the original): an action offered on a node in the
// editor.
package jetbrains.mps.intentions;

import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public interface Intention {
  String getConcept();

  boolean isParameterized();

  boolean isErrorIntention();

  boolean isAvailableInChildNodes();

  String getDescription(SNode node, EditorContext editorContext);

  boolean isApplicable(SNode node, EditorContext editorContext);

  void execute(SNode node, EditorContext editorContext);

  String getLocationString();
}
