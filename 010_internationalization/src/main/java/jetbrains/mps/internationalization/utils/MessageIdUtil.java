/*
 * Builds message identifiers from nodes and puts message nodes into a fixed order. genRawName
 * takes text from the node according to its concept (a reusable message's name, a string literal's
 * value, the joined non-plural parts of a localizable message, or XML text). genName turns that
 * into an identifier by replacing punctuation and whitespace with underscores, collapsing runs and
 * trimming trailing ones. sortMessageNodes orders nodes by model name, root concept, root name,
 * then path inside the root.
 */
package jetbrains.mps.internationalization.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.behavior.MessagePart_Behavior;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

import org.jetbrains.annotations.NotNull;

public class MessageIdUtil {

  /**
   * Matches brackets, colon, whitespace, ! ? . , + = backslash, parentheses, * & and both quote
   * marks; each single match becomes one underscore.
   */
  private static Pattern BAD_SYMBOLS = Pattern.compile("[\\[\\]\\:\\s\\!\\?\\.\\,\\+\\=\\\\(\\)\\*\\&\\\"\\'\\\\]");
  private static Pattern NORMILIZE1 = Pattern.compile("\\_{2,}");
  private static Pattern NORMILIZE2 = Pattern.compile("\\_+$");

  public static String genName(SNode node) {
    String rawName = genRawName(node);
    // For example "Hello, world!" becomes "Hello__world_", then "Hello_world_", then
    // "Hello_world"; leading underscores are kept since only trailing ones are stripped.
    rawName = BAD_SYMBOLS.matcher(rawName).replaceAll("_");
    rawName = NORMILIZE1.matcher(rawName).replaceAll("_");
    rawName = NORMILIZE2.matcher(rawName).replaceAll("");
    return rawName;
  }

  /**
   * Any concept outside the four handled ones throws IllegalArgumentException, and genName passes
   * that on to its caller.
   */
  @NotNull
  public static String genRawName(SNode node) {
    // Used only by the localizable message branch; it is final so the anonymous visitor can append
    // to it.
    final StringBuilder result = new StringBuilder();
    if (SNodeOperations.isInstanceOf(node, "jetbrains.mps.internationalization.structure.ReusableMessage")) {
      return SPropertyOperations.getString(
        SNodeOperations.cast(node, "jetbrains.mps.internationalization.structure.ReusableMessage"),
        "name");
    } else if (SNodeOperations.isInstanceOf(node, "jetbrains.mps.baseLanguage.structure.StringLiteral")) {
      return SPropertyOperations.getString(
        SNodeOperations.cast(node, "jetbrains.mps.baseLanguage.structure.StringLiteral"),
        "value");
    } else if (SNodeOperations.isInstanceOf(node, "jetbrains.mps.internationalization.structure.LocalizableMessage")) {
      List<SNode> parts = SLinkOperations.getTargets(
        SNodeOperations.cast(node, "jetbrains.mps.internationalization.structure.LocalizableMessage"),
        "parts",
        true);
      // Parts are appended in list order through their behavior method; plurality parts are
      // skipped so plural forms leave the id unchanged.
      ListSequence.fromList(parts).visitAll(new IVisitor<SNode>() {
        public void visit(SNode part) {
          if (!SNodeOperations.isInstanceOf(part, "jetbrains.mps.internationalization.structure.PluralityPart")) {
                MessagePart_Behavior.call_append_5114297017991562419(part, result);
          }
        }
      });
      return result.toString();
    } else if (SNodeOperations.isInstanceOf(node, "jetbrains.mps.xml.structure.Text")) {
      return SPropertyOperations.getString(SNodeOperations.cast(node, "jetbrains.mps.xml.structure.Text"), "text");
    } else {
      throw new IllegalArgumentException("Can't generate name for the node " + node);
    }
  }

    /**
     * Sorts the given list in place; each key is tried only when every earlier key is equal.
     */
    public static void sortMessageNodes(List<SNode> nodes) {
      Collections.sort(nodes, new Comparator<SNode>() {
          @Override
          public int compare(SNode node1, SNode node2) {
            String modelName1 = node1.getModel().getLongName();
            String modelName2 = node2.getModel().getLongName();
            if (!modelName1.equals(modelName2)) {
              return modelName1.compareTo(modelName2);
            }
            SNode root1 = node1.getContainingRoot();
            SNode root2 = node2.getContainingRoot();
            String concept1 = root1.getConceptFqName();
            String concept2 = root2.getConceptFqName();
            if (!concept1.equals(concept2)) {
              return concept1.compareTo(concept2);
            }
            if (!root1.getName().equals(root2.getName())) {
              return root1.getName().compareTo(root2.getName());
            }
            // Node paths are compared as plain strings, so the order among nodes of one root is
            // lexicographic rather than numeric.
            return root1.getNodePath(node1).compareTo(root2.getNodePath(node2));
          }
      });
    }
}
