/*
 * Intention that swaps a date-time formatting expression for its localized counterpart and carries
 * over the same operand, format and locale.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class Replace_date_format_expresssion_with_localized_expresssion_Intention extends BaseIntention implements Intention {
  public Replace_date_format_expresssion_with_localized_expresssion_Intention() {
  }

  public String getConcept() {
    return "jetbrains.mps.baseLanguage.dates.structure.FormatDateTimeExpression";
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
    return "Replace with localized expression";
  }

  public void execute(SNode node, EditorContext editorContext) {
    // The new node is filled in before replaceWithAnother, while the old node's links can still be
    // read.
    SNode newNode = SConceptOperations.createNewNode("jetbrains.mps.internationalization.dates.structure.LocalizedFormatDateTimeExpression", null);
    // datetime is a child link (flag true), so its subtree is placed under the new node;
    // dateFormat and locale are references (flag false), so the new node points at the same
    // targets.
    SLinkOperations.setTarget(newNode, "datetime", SLinkOperations.getTarget(node, "datetime", true), true);
    SLinkOperations.setTarget(newNode, "dateFormat", SLinkOperations.getTarget(node, "dateFormat", false), false);
    SLinkOperations.setTarget(newNode, "locale", SLinkOperations.getTarget(node, "locale", false), false);
    SNodeOperations.replaceWithAnother(node, newNode);
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }
}
