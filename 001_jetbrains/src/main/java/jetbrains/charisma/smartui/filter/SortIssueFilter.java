/*
 * Wraps an OrIssueFilter operand with an optional list of sort fields taken from a parsed query,
 * each stored with the parse node that precedes it. Parse errors, parse tree nodes and sort
 * categories are kept in lists created on first use. traverse visits this filter before its
 * operand. append writes either the operand alone or the operand in brackets followed by the sort
 * names.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

public class SortIssueFilter extends AbstractFilter<Entity> {
  private OrIssueFilter operand;
  private List<ParseTreeNode> nodes;
  private List<ParseError> parseErrors = null;
  /**
   * Stays null until addSortCategory is first called.
   */
  private List<SortNodePair> sortCategories;

  public SortIssueFilter(OrIssueFilter orOperationFilter) {
    this.operand = orOperationFilter;
  }

  public void addSortCategory(FieldNode categoryNode, TextNode commaNode, FieldNode sortCategoryNode) {
    if (sortCategories == null) {
      sortCategories = ListSequence.fromList(new ArrayList<SortNodePair>());
    }
    // The comma node is used as the prefix when one is given; with no comma, categoryNode takes
    // its place.
    ParseTreeNode prefix = commaNode == null ? categoryNode : commaNode;
    ListSequence.fromList(sortCategories).addElement(new SortNodePair(prefix, sortCategoryNode));
  }

  /**
   * Yields each pair's field in the order the categories were added.
   */
  public Iterable<BaseField> getSortCategories() {
    return ListSequence.fromList(sortCategories).select(new ISelector<SortNodePair, BaseField>() {
      public BaseField select(SortNodePair it) {
        return it.sortCategory().getField();
      }
    });
  }

  public List<ParseTreeNode> getNodes() {
    // The list is created on first access and the list itself is returned, so callers fill it
    // directly.
    if (nodes == null) {
      nodes = ListSequence.fromList(new LinkedList<ParseTreeNode>());
    }
    return nodes;
  }

  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    // Pre-order: the visitor sees this filter first, then everything reachable from the operand.
    visitor.invoke(this);
    operand.traverse(visitor);
  }

  public List<ParseError> getParseErrors() {
    // Null when no error has been added.
    return parseErrors;
  }

  public void addParseError(ParseError parseError) {
    if (parseErrors == null) {
      parseErrors = ListSequence.fromList(new ArrayList<ParseError>());
    }
    ListSequence.fromList(parseErrors).addElement(parseError);
  }

  public void append(StringBuilder builder) {
    // Example: operand text X with sort names a and b gives "[X] sort by a, b"; the first flag
    // puts ", " only between names.
    if (ListSequence.fromList(sortCategories).isNotEmpty()) {
      builder.append("[");
      operand.append(builder);
      builder.append("] sort by ");
      boolean first = true;
      for (SortNodePair s : ListSequence.fromList(sortCategories)) {
        if (first) {
          first = false;
        } else {
          builder.append(", ");
        }
        builder.append(s.sortCategory().getField().getSortName());
      }
    } else {
      operand.append(builder);
    }
  }

  public OrIssueFilter getOperand() {
    return operand;
  }

  /**
   * Two-slot tuple: slot 0 is the prefix node and slot 1 the sort field node. The one-argument
   * accessors store through the tuple's setters and return what those setters return.
   */
  public static class SortNodePair extends MultiTuple._2<ParseTreeNode, FieldNode> {
    public SortNodePair() {
      super();
    }

    public SortNodePair(ParseTreeNode prefix, FieldNode sortCategory) {
      super(prefix, sortCategory);
    }

    public ParseTreeNode prefix(ParseTreeNode value) {
      return super._0(value);
    }

    public FieldNode sortCategory(FieldNode value) {
      return super._1(value);
    }

    public ParseTreeNode prefix() {
      return super._0();
    }

    public FieldNode sortCategory() {
      return super._1();
    }

    public SortIssueFilter.SortNodePair assignFrom(Tuples._2<ParseTreeNode, FieldNode> from) {
      return ((SortIssueFilter.SortNodePair) super.assign(from));
    }
  }
}
