/*
 * Find-usages finder that starts from a string-bearing node and collects every localizable message
 * whose generated raw name equals that node's text, ignoring case. isApplicable and doFind check
 * the same four node kinds in the same order. doFind first reads the text from the node, then runs
 * a concept-instances search for localizable messages over the given scope, filters the results by
 * that text and drops the start node. The progress monitor is started with one unit, which goes to
 * that search, and is closed in a finally block even on an early return.
 */
package jetbrains.mps.internationalization.findUsages;

import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.ide.findusages.findalgorithm.finders.GeneratedFinder;
import jetbrains.mps.ide.findusages.view.FindUtils;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.utils.MessageIdUtil;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.logging.Logger;
import jetbrains.mps.progress.ProgressMonitor;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SNode;

public class FindEqualLocalized_Finder extends GeneratedFinder {
  private static Logger LOG = Logger.getLogger("jetbrains.mps.internationalization.findUsages.FindEqualLocalized_Finder");

  public FindEqualLocalized_Finder() {
  }

  public String getDescription() {
    return "Find localized strings with equal text";
  }

  public String getLongDescription() {
    return "";
  }

  /**
   * Offered on any node; isApplicable does the real filtering.
   */
  public String getConcept() {
    return "jetbrains.mps.lang.core.structure.BaseConcept";
  }

  public boolean isApplicable(final SNode node) {
    // Because && binds tighter than ||, a JavaScript string literal qualifies only when its text
    // child is a Text node; a node that has a localizable message ancestor also qualifies.
    return SNodeOperations.isInstanceOf(node, "jetbrains.mps.xml.structure.Text") || SNodeOperations.isInstanceOf(node, "jetbrains.mps.baseLanguage.structure.StringLiteral") || SNodeOperations.isInstanceOf(node, "webr.javascript.structure.StringLiteral") && SNodeOperations.isInstanceOf(SLinkOperations.getTarget(SNodeOperations.cast(node, "webr.javascript.structure.StringLiteral"), "text", true), "webr.javascript.structure.Text") || (SNodeOperations.getAncestor(node, "jetbrains.mps.internationalization.structure.LocalizableMessage", true, false) != null);
  }

  protected void doFind(final SNode node, IScope scope, final List<SNode> _results, ProgressMonitor monitor) {
    monitor.start(this.getDescription(), 1);
    try {
      // Held in a wrapper so the anonymous filter below can read a value that is assigned after
      // the declaration.
      final Wrappers._T<String> text = new Wrappers._T<String>(null);
      // Order matters: a string literal inside a localizable message uses its own value, because
      // the ancestor check comes last.
      if (SNodeOperations.isInstanceOf(node, "jetbrains.mps.xml.structure.Text")) {
        text.value = SPropertyOperations.getString(SNodeOperations.cast(node, "jetbrains.mps.xml.structure.Text"), "text");
      } else if (SNodeOperations.isInstanceOf(node, "jetbrains.mps.baseLanguage.structure.StringLiteral")) {
        text.value = SPropertyOperations.getString(SNodeOperations.cast(node, "jetbrains.mps.baseLanguage.structure.StringLiteral"), "value");
      } else if (SNodeOperations.isInstanceOf(node, "webr.javascript.structure.StringLiteral")) {
        text.value = SPropertyOperations.getString(SNodeOperations.cast(SLinkOperations.getTarget(SNodeOperations.cast(node, "webr.javascript.structure.StringLiteral"), "text", true), "webr.javascript.structure.Text"), "value");
      } else if (SNodeOperations.getAncestor(node, "jetbrains.mps.internationalization.structure.LocalizableMessage", true, false) != null) {
        text.value = MessageIdUtil.genRawName(SNodeOperations.getAncestor(node, "jetbrains.mps.internationalization.structure.LocalizableMessage", true, false));
      }
      // Null or empty text ends the search with no results added; monitor.done still runs in
      // finally.
      if (isEmpty_ncjgw2_a0e0b0e(text.value)) {
        return;
      }

      // Example: the text "Save" keeps a message whose raw name is "SAVE". Subtracting the start
      // node matters only when that node is itself one of the messages found.
      ListSequence.fromList(FindUtils.executeFinder("jetbrains.mps.lang.structure.findUsages.ConceptInstances_Finder", SConceptOperations.findConceptDeclaration("jetbrains.mps.internationalization.structure.LocalizableMessage"), scope, monitor.subTask(1))).where(new IWhereFilter<SNode>() {
        public boolean accept(SNode it) {
          return text.value.equalsIgnoreCase(MessageIdUtil.genRawName(it));
        }
      }).subtract(Sequence.<SNode>fromIterable(Sequence.singleton(node))).visitAll(new IVisitor<SNode>() {
        public void visit(SNode it) {
          ListSequence.fromList(_results).addElement(it);
        }
      });
    } finally {
      monitor.done();
    }
  }

  public String getNodeCategory(SNode node) {
    return "Equal localized strings";
  }

  /**
   * Treats null and the empty string alike as empty.
   */
  public static boolean isEmpty_ncjgw2_a0e0b0e(String str) {
    return str == null || str.length() == 0;
  }
}
