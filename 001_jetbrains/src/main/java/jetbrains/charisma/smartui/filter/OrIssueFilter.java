/*
 * Holds PairIssueFilter branches joined by OR. traverse visits this filter first, then each branch
 * depth-first in the order added. append writes the branches separated by " OR ", or "all issues"
 * when there are none.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class OrIssueFilter extends AbstractFilter<Entity> {

  private List<TextNode> orNodes;
  /**
   * Insertion order decides both the rendered text order and the visit order.
   */
  protected List<PairIssueFilter> operands = ListSequence.<PairIssueFilter>fromList(new ArrayList<PairIssueFilter>());

  public void addOperand(PairIssueFilter op) {
    ListSequence.fromList(operands).addElement(op);
  }

  public List<PairIssueFilter> getOperands() {
    return this.operands;
  }

  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    visitor.invoke(this);
    for (PairIssueFilter o : ListSequence.fromList(this.operands)) {
      o.traverse(visitor);
    }
  }

  public void append(StringBuilder builder) {
    if (ListSequence.fromList(this.operands).isNotEmpty()) {
      boolean first = true;
      // The flag puts the separator only between operands. Two operands render as "A OR B", with
      // none before A or after B.
      for (PairIssueFilter o : ListSequence.fromList(this.operands)) {
        if (first) {
          first = false;
        } else {
          builder.append(" OR ");
        }
        o.append(builder);
      }
    } else {
      builder.append("all issues");
    }
  }
}
