/*
 * Wraps an OR filter with an optional sort clause; issue and project queries pass straight to the
 * wrapped filter. The sort clause is kept as parse tree node pairs: each pair holds a prefix (the
 * "sort by" keyword node for the first pair, a comma node for later ones) and the node naming the
 * sort field. addSortNode, deleteSortNode and setSortNodes edit this list and unlink nodes from
 * the tree so the two stay in step. append writes the query text back from the pairs.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.database.Entity;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.NodeType;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;

public class SortIssueFilter extends AbstractFilter<Entity> {
  /**
   * The wrapped filter that every query delegates to.
   */
  private OrIssueFilter operand;
  private List<ParseTreeNode> nodes;
  /**
   * Stays null until the first addParseError, so getParseErrors returns null when no error was
   * recorded.
   */
  private List<ParseError> parseErrors = null;
  /**
   * Pairs are kept in query order; the list is created lazily by addSortCategory and set back to
   * null when setSortNodes clears the sort.
   */
  private List<SortIssueFilter.SortNodePair> sortCategories;

  public SortIssueFilter(OrIssueFilter orOperationFilter) {
    operand = orOperationFilter;
  }

  public void addSortCategory(CategoryNode categoryNode, TextNode commaNode, CategoryNode sortCategoryNode) {
    if (sortCategories == null) {
      sortCategories = ListSequence.fromList(new ArrayList<SortIssueFilter.SortNodePair>());
    }
    // A comma node, when given, becomes the prefix; otherwise the given category node, the sort
    // keyword, is used.
    ParseTreeNode prefix = commaNode != null ? commaNode : categoryNode;
    ListSequence.fromList(sortCategories).addElement(new SortIssueFilter.SortNodePair(prefix, sortCategoryNode));
  }

  /**
   * Maps each pair lazily to the field of its sort category node, in clause order.
   */
  public Iterable<BaseField> getSortCategories() {
    return ListSequence.fromList(sortCategories).select(new ISelector<SortIssueFilter.SortNodePair, BaseField>() {
      public BaseField select(SortIssueFilter.SortNodePair it) {
        return it.sortCategory().getCategory();
      }
    });
  }

  public List<ParseTreeNode> getNodes() {
    if (nodes == null) {
      nodes = ListSequence.fromList(new LinkedList<ParseTreeNode>());
    }
    return nodes;
  }

  public Iterable<Entity> getUnsecured(Context context, Entity me) {
    return operand.getUnsecured(context, me);
  }

  public boolean containsUnsecured(Entity issue, Context context, Entity me) {
    return operand.containsUnsecured(issue, context, me);
  }


  public Iterable<Entity> getMatchingProjects() {
    return operand.getMatchingProjects();
  }


  /**
   * Visits this filter before the wrapped one, a pre-order walk.
   */
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    visitor.invoke(this);
    operand.traverse(visitor);
  }


  public List<ParseError> getParseErrors() {
    return parseErrors;
  }

  public void addParseError(ParseError parseError) {
    if (parseErrors == null) {
      parseErrors = ListSequence.fromList(new ArrayList<ParseError>());
    }
    ListSequence.fromList(parseErrors).addElement(parseError);
  }

  @Override
  public void deleteSortNode(BaseField sortCategory, List<ParseTreeNode> nodes) {
    // Each pair is copied before it is inspected, and fields are compared by identity. After a
    // removal the index steps back, so the element shifted into the slot is also checked and
    // repeated matches are all removed.
    for (int i = 0; i < ListSequence.fromList(sortCategories).count(); i++) {
      SortIssueFilter.SortNodePair current = new SortIssueFilter.SortNodePair().assignFrom((SortIssueFilter.SortNodePair) ListSequence.fromList(sortCategories).getElement(i));
      if (current.sortCategory().getCategory() == sortCategory) {
        // Removing the first field must keep the keyword. For "sort by A, B", deleting A gives B
        // the keyword as its prefix and unlinks B's comma, leaving "sort by B"; if no comma pair
        // follows, the keyword itself goes.
        if (current.prefix().getType() == NodeType.CATEGORY) {
          SortIssueFilter.SortNodePair next = new SortIssueFilter.SortNodePair(null, null);
          if (i + 1 < ListSequence.fromList(sortCategories).count()) {
            next.assignFrom((SortIssueFilter.SortNodePair) ListSequence.fromList(sortCategories).getElement(i + 1));
          }
          if ((next.prefix() != null) && next.prefix().getType() == NodeType.COMMA) {
            ListSequence.fromList(sortCategories).setElement(i + 1, new SortIssueFilter.SortNodePair(current.prefix(), next.sortCategory()));
            next.prefix().unlink();
          } else {
            current.prefix().unlink();
          }
        } else {
          // A later pair loses its comma: deleting B from "sort by A, B" unlinks that comma and B,
          // leaving "sort by A".
          current.prefix().unlink();
        }
        current.sortCategory().unlink();
        ListSequence.fromList(sortCategories).removeElementAt(i);
        i--;
      }
    }
  }

  @Override
  public void addSortNode(BaseField sortCategory, List<ParseTreeNode> nodes) {
    CategoryNode categoryNode = null;
    TextNode commaNode = null;
    ParseTreeNode previousSibling;
    // The first field gets a new keyword node, built from the first alias of SORT_BY at index -1,
    // so the field lands at index 0. A later field gets a comma right after the last field node;
    // for example, a last field at 7 gives a comma at 8 and the new field at 9.
    if (ListSequence.fromList(sortCategories).isEmpty()) {
      categoryNode = new CategoryNode(PredefinedField.SORT_BY, nodes, -1, ((FieldAlias) Sequence.fromIterable(PredefinedField.SORT_BY.getAliases()).first()).getAlias());
      previousSibling = categoryNode;
    } else {
      SortIssueFilter.SortNodePair last = new SortIssueFilter.SortNodePair().assignFrom((SortIssueFilter.SortNodePair) ListSequence.fromList(sortCategories).last());
      commaNode = new TextNode(NodeType.COMMA, nodes, last.sortCategory().getIndex() + 1, ",");
      previousSibling = commaNode;
    }
    CategoryNode sortCategoryNode = new CategoryNode(sortCategory, nodes, previousSibling.getIndex() + 1, sortCategory.getSortName());
    addSortCategory(categoryNode, commaNode, sortCategoryNode);
  }

  @Override
  public void setSortNodes(Iterable<BaseField> categories, List<ParseTreeNode> nodes) {
    // With no current sort, each field is simply appended; an empty field list unlinks every node
    // and drops the sort.
    if (ListSequence.fromList(sortCategories).isEmpty()) {
      for (BaseField sortCategory : Sequence.fromIterable(categories)) {
        addSortNode(sortCategory, nodes);
      }
    } else if (Sequence.fromIterable(categories).isEmpty()) {
      for (SortIssueFilter.SortNodePair sortCategoryPair : ListSequence.fromList(sortCategories)) {
        sortCategoryPair.prefix().unlink();
        sortCategoryPair.sortCategory().unlink();
      }
      sortCategories = null;
    } else {
      // Otherwise the first pair's keyword node is kept, which assumes its prefix is a
      // CategoryNode, and its field is replaced by the first new one. The other pairs are unlinked
      // from the end backwards and the rest are appended, so "sort by A, B" given C, D becomes
      // "sort by C, D".
      SortIssueFilter.SortNodePair sortCategoryPair = new SortIssueFilter.SortNodePair().assignFrom((SortIssueFilter.SortNodePair) ListSequence.fromList(sortCategories).first());
      CategoryNode firstPrefix = (CategoryNode) sortCategoryPair.prefix();
      sortCategoryPair.sortCategory().unlink();
      BaseField sortCategory = Sequence.fromIterable(categories).first();
      CategoryNode sortCategoryNode = new CategoryNode(sortCategory, nodes, firstPrefix.getIndex() + 1, sortCategory.getSortName());
      ListSequence.fromList(sortCategories).setElement(0, new SortIssueFilter.SortNodePair(firstPrefix, sortCategoryNode));
      for (int i = ListSequence.fromList(sortCategories).count() - 1; i > 0; i--) {
        SortIssueFilter.SortNodePair sortCategoryPair1 = new SortIssueFilter.SortNodePair().assignFrom((SortIssueFilter.SortNodePair) ListSequence.fromList(sortCategories).getElement(i));
        sortCategoryPair1.prefix().unlink();
        sortCategoryPair1.sortCategory().unlink();
        ListSequence.fromList(sortCategories).removeElementAt(i);
      }
      for (BaseField sortCategory1 : Sequence.fromIterable(categories).skip(1)) {
        addSortNode(sortCategory1, nodes);
      }
    }
  }

  /**
   * With sort fields, the operand is bracketed and followed by their sort names, giving "[operand]
   * sort by A, B"; without any, the operand text is written alone.
   */
  public void append(StringBuilder builder) {
    if (ListSequence.fromList(sortCategories).isNotEmpty()) {
      builder.append("[");
      operand.append(builder);
      builder.append("] sort by ");
      boolean first = true;
      for (SortIssueFilter.SortNodePair s : ListSequence.fromList(sortCategories)) {
        if (first) {
          first = false;

        } else {
          builder.append(", ");
        }
        builder.append(s.sortCategory().getCategory().getSortName());
      }
    } else {
      operand.append(builder);
    }
  }

  public OrIssueFilter getOperand() {
    return operand;
  }

  /**
   * A two-element tuple of a prefix node and a sort field node; the no-argument form with
   * assignFrom is used to copy an existing pair.
   */
  public static class SortNodePair extends MultiTuple._2<ParseTreeNode, CategoryNode> {
    public SortNodePair() {
    }

    public SortNodePair(ParseTreeNode prefix, CategoryNode sortCategory) {
      super(new Object[]{prefix, sortCategory});
    }

    public ParseTreeNode prefix(ParseTreeNode value) {
      return super._0(value);
    }

    public CategoryNode sortCategory(CategoryNode value) {
      return super._1(value);
    }

    public ParseTreeNode prefix() {
      return super._0();
    }

    public CategoryNode sortCategory() {
      return super._1();
    }

    public SortIssueFilter.SortNodePair assignFrom(Tuples._2<ParseTreeNode, CategoryNode> from) {
      return (SortIssueFilter.SortNodePair) super.assign(from);
    }
  }
}
