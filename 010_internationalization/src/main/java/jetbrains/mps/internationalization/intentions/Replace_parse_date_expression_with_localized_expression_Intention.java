/*
 * Intention that swaps a date-time parsing expression for its localized counterpart and carries
 * over its children and references.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class Replace_parse_date_expression_with_localized_expression_Intention extends BaseIntention implements Intention {
  public Replace_parse_date_expression_with_localized_expression_Intention() {
  }

  public String getConcept() {
    return "jetbrains.mps.baseLanguage.dates.structure.ParseDateTimeExpression";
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
    return "replace with localized expression";
  }

  public void execute(SNode node, EditorContext editorContext) {
    SNode newNode = SConceptOperations.createNewNode("jetbrains.mps.internationalization.dates.structure.LocalizedParseDateTimeExpression", null);
    // source, zone and default are child links (flag true), so their subtrees are placed under the
    // new node.
    SLinkOperations.setTarget(newNode, "source", SLinkOperations.getTarget(node, "source", true), true);
    SLinkOperations.setTarget(newNode, "zone", SLinkOperations.getTarget(node, "zone", true), true);
    SLinkOperations.setTarget(newNode, "default", SLinkOperations.getTarget(node, "default", true), true);
    // dateFormat and locale are references (flag false), so the new node points at the same format
    // and locale.
    SLinkOperations.setTarget(newNode, "dateFormat", SLinkOperations.getTarget(node, "dateFormat", false), false);
    SLinkOperations.setTarget(newNode, "locale", SLinkOperations.getTarget(node, "locale", false), false);
    // The replacement comes last, after every link has been read from the old node, and puts the
    // new node where the old one was.
    SNodeOperations.replaceWithAnother(node, newNode);
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }
}
