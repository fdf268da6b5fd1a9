/*
 * An OR of PairIssueFilter operands over issue entities. getUnsecured unions the operands' result
 * sets and containsUnsecured is true when any operand matches; with no operands both fall back to
 * all issues, limited to the context's project when one is set. getMatchingProjects unions the
 * operands' project sets, and append joins operand descriptions with " OR ". The parser hooks only
 * make sure at least one empty pair exists.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

public class OrIssueFilter extends AbstractFilter<Entity> {
  private List<TextNode> orNodes;
  /**
   * Kept in insertion order, which is the order append writes them in.
   */
  protected List<PairIssueFilter> operands = ListSequence.fromList(new ArrayList<PairIssueFilter>());

  public void addOperand(PairIssueFilter op) {
    ListSequence.fromList(operands).addElement(op);
  }

  public List<PairIssueFilter> getOperands() {
    return operands;
  }

  @Override
  public Iterable<Entity> getUnsecured(final Context context, Entity me) {
    // Starts as null so the first operand's result is used directly instead of being unioned with
    // an empty set.
    Iterable<Entity> res = null;
    for (PairIssueFilter op : ListSequence.fromList(operands)) {
      if (res == null) {
        res = (op.getUnsecured(context, me));
      } else {
        res = QueryOperations.union(res, op.getUnsecured(context, me));
      }
    }
    // res is also null when every operand returned null, as a pair with both filters empty does,
    // so that case also falls back to all issues.
    if (res == null) {
      if (!(EntityOperations.equals(context.getProject(), null))) {
        res = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("project", context.getProject()));
      } else {
        res = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
      }
    }
    return res;
  }

  @Override
  public boolean containsUnsecured(final Entity issue, final Context context, Entity me) {
    // Once res is true, the short-circuit skips containsUnsecured on the remaining operands.
    boolean res = false;
    if (ListSequence.fromList(operands).isNotEmpty()) {
      for (PairIssueFilter op : ListSequence.fromList(operands)) {
        if (op != null) {
          res = res || op.containsUnsecured(issue, context, me);
        }
      }
    } else {
      // With no operands an issue matches when the context has no project or the issue's project
      // link equals it.
      res = EntityOperations.equals(context.getProject(), null) || EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), context.getProject());
    }
    return res;
  }

  @Override
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    // Pre-order: the visitor sees this filter before each operand's subtree.
    visitor.invoke(this);
    for (PairIssueFilter o : ListSequence.fromList(operands)) {
      o.traverse(visitor);
    }
  }

  @Override
  public Iterable<Entity> getMatchingProjects() {
    // Operands returning null are skipped; the result is null when there are no operands or every
    // one returned null.
    Iterable<Entity> matchingProjects = null;
    for (PairIssueFilter operand : ListSequence.fromList(operands)) {
      Iterable<Entity> operandProjects = operand.getMatchingProjects();
      if (operandProjects != null) {
        if (matchingProjects == null) {
          matchingProjects = operandProjects;
        } else {
          matchingProjects = QueryOperations.union(matchingProjects, operandProjects);
        }
      }
    }
    return matchingProjects;
  }

  @Override
  public void addEntityNode(BaseField filterGroup, IFilterField filterField, List<ParseTreeNode> nodes) {
    if ((ListSequence.fromList(operands).isEmpty())) {
      // Only a call on an empty list adds a pair of an empty text filter and an empty properties
      // filter; the arguments are not used here.
      this.addOperand(new PairIssueFilter(new TextSearchFilter(), new IssuePropertiesFilter()));
    }
  }

  @Override
  public void setEntityNodes(BaseField filterGroup, Iterable<IFilterField> filterFields, List<ParseTreeNode> nodes) {
    if ((ListSequence.fromList(operands).isEmpty())) {
      this.addOperand(new PairIssueFilter(new TextSearchFilter(), new IssuePropertiesFilter()));
    }
  }

  @Override
  public void append(StringBuilder builder) {
    if (ListSequence.fromList(operands).isNotEmpty()) {
      boolean first = true;
      for (PairIssueFilter o : ListSequence.fromList(operands)) {
        if (first) {
          first = false;
        } else {
          builder.append(" OR ");

        }
        o.append(builder);
      }
    } else {
      // An empty operand list is described as "all issues", matching what getUnsecured returns
      // then.
      builder.append("all issues");
    }
  }
}
