/*
 * Intention on a literal date-format token that swaps it for a localized literal token at the same
 * position in its date format and moves the literal's text into a reusable message. The message
 * goes into a messages list named after the enclosing formats table, which is looked up in the
 * same model or created there as a new root. The new token then references the message through
 * messageId.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntention;
import jetbrains.mps.intentions.Intention;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.nodeEditor.EditorContext;
import jetbrains.mps.smodel.SNode;

public class Convert_string_literal_to_localized_literal_Intention extends BaseIntention implements Intention {
  public Convert_string_literal_to_localized_literal_Intention() {
  }

  public String getConcept() {
    return "jetbrains.mps.baseLanguage.dates.structure.LiteralFormatToken";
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
    return "Convert literal to localized literal";
  }

  public void execute(final SNode node, final EditorContext editorContext) {
    // The token's parent must be a DateFormat and its grandparent a DateFormatsTable, since both
    // are cast directly.
    SNode dateFormat = SNodeOperations.cast(SNodeOperations.getParent(node), "jetbrains.mps.baseLanguage.dates.structure.DateFormat");
    int currnetNodePosition = ListSequence.fromList(SLinkOperations.getTargets(dateFormat, "token", true)).indexOf(node);

    SNode newNode = SConceptOperations.createNewNode("jetbrains.mps.internationalization.dates.structure.LocalizedLiteralFormatToken", null);
    // The new token takes the old one's index, so the order of the format's tokens stays the same.
    ListSequence.fromList(SLinkOperations.getTargets(dateFormat, "token", true)).setElement(currnetNodePosition, newNode);

    // Example: a formats table named Short gives the list name ShortMessages.
    final String messagesListName = SPropertyOperations.getString(SNodeOperations.cast(SNodeOperations.getParent(dateFormat), "jetbrains.mps.baseLanguage.dates.structure.DateFormatsTable"), "name") + "Messages";
    SNode messages = ListSequence.fromList(SModelOperations.getNodes(SNodeOperations.getModel(node), "jetbrains.mps.internationalization.structure.ReusableMessagesList")).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return eq_7aiog3_a0a0a0a0a0a0f0f(SPropertyOperations.getString(it, "name"), messagesListName);
      }
    }).first();
    // Only the first list with that name is reused; if there is none, a new list is added as a
    // root of the node's model.
    if (messages == null) {
      messages = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.ReusableMessagesList", null);
      SPropertyOperations.set(messages, "name", messagesListName);
      SModelOperations.addRootNode(SNodeOperations.getModel(node), messages);
    }

    SNode rm = SConceptOperations.createNewNode("jetbrains.mps.internationalization.structure.ReusableMessage", null);

    // Example: model a.b and format iso give the id a.b.iso; the message name is the literal
    // token's value.
    SPropertyOperations.set(rm, "id", SModelOperations.getModelName(SNodeOperations.getModel(node)) + "." + SPropertyOperations.getString(dateFormat, "name"));
    SPropertyOperations.set(rm, "name", SPropertyOperations.getString(node, "value"));
    ListSequence.fromList(SLinkOperations.getTargets(messages, "text", true)).addElement(rm);

    SLinkOperations.setTarget(newNode, "messageId", rm, false);

    SNodeOperations.deleteNode(node);
  }

  public String getLocationString() {
    return "jetbrains.mps.internationalization.intentions";
  }

  /**
   * Null-aware equality: two nulls are equal, and a null is never equal to a non-null value.
   */
  private static boolean eq_7aiog3_a0a0a0a0a0a0f0f(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
