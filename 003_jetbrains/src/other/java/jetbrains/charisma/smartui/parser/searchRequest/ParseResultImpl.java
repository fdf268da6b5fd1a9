/*
 * Implements ParseResult by delegating to one SortIssueFilter tree built from the input query.
 * conjunct and setSortProperties hand every filter in that tree the same node list, which build()
 * later turns back into text. Issue queries yield nothing and matching fails while the filter
 * reports any parse error.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.filter.AbstractFilter;
import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.StaticTypedIterableDecorator;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ParseResultImpl implements ParseResult {
  private String inputQuery;
  /**
   * Root of the filter tree; it also supplies the ordered parse tree nodes and the parse errors.
   */
  private SortIssueFilter filter;

  public ParseResultImpl(String inputQuery, SortIssueFilter filter) {
    this.filter = filter;
    this.inputQuery = inputQuery;
  }

  public String getInputQuery() {
    return inputQuery;
  }

  public void collectSearchedValues(final BaseField filterGroup, final Set<IFilterField> values) {
    filter.traverse(new _FunctionTypes._void_P1_E0<AbstractFilter<Entity>>() {
      public void invoke(AbstractFilter<Entity> f) {
        if (f instanceof IssuePropertiesFilter) {
          IssuePropertiesFilter fltr = (IssuePropertiesFilter) f;
          fltr.collectSearchedValues(filterGroup, values);
        }
      }
    });
  }

  /**
   * The node list is fetched once, and the same list is handed to every filter visited.
   */
  public void conjunct(final BaseField filterGroup, final Iterable<IFilterField> values) {
    final List<ParseTreeNode> nodes = filter.getNodes();
    AbstractFilter.traverse(filter, new _FunctionTypes._void_P1_E0<AbstractFilter<Entity>>() {
      public void invoke(AbstractFilter<Entity> it) {
        it.setEntityNodes(filterGroup, values, nodes);
      }
    });
  }

  public String build() {
    List<ParseTreeNode> nodes = filter.getNodes();
    final StringBuilder builder = new StringBuilder();
    ParseTreeNode prevNode = null;
    // Joins node texts in order; the first node never gets a leading space.
    for (ParseTreeNode curNode : nodes) {
      boolean spaceRequired = false;
      if (prevNode != null) {
        // A start of -1 marks a node without a position in the typed text, and such a node decides
        // spacing itself. Otherwise a gap in offsets means a space: previous end 5 and start 6
        // gives a space, while start 5 gives none.
        if (curNode.getStartPosition() == -1) {
          spaceRequired = curNode.isSpaceRequired();
        } else {
          spaceRequired = prevNode.getEndPosition() < curNode.getStartPosition();
        }
      }
      if (spaceRequired) {
        builder.append(" ");
      }
      curNode.append(builder);
      prevNode = curNode;
    }
    return builder.toString();
  }

  public Iterable<Tuples._2<BaseField, Boolean>> getSortProperties() {
    return Sequence.fromIterable(filter.getSortCategories()).select(new ISelector<BaseField, Tuples._2<BaseField, Boolean>>() {
      public Tuples._2<BaseField, Boolean> select(final BaseField it) {
        // The sort direction is not kept: every field is paired with a null Boolean, and repeated
        // fields collapse through distinct.
        return (Tuples._2<BaseField, Boolean>) MultiTuple.<BaseField,Boolean>from(it, (Boolean)null);
      }
    }).distinct().toListSequence();
  }

  public boolean hasExplicitSort() {
    // True when the filter has any sort category, even if all of them repeat the same field.
    return Sequence.fromIterable(filter.getSortCategories()).isNotEmpty();
  }

  public void setSortProperties(Iterable<Tuples._2<BaseField, Boolean>> sortProperties) {
    // Only the fields of the pairs are used. Their Booleans are dropped and duplicates removed
    // before every filter receives them with the node list.
    final Iterable<BaseField> categories = Sequence.fromIterable(sortProperties).<BaseField>select(new ISelector<Tuples._2<BaseField, Boolean>, BaseField>() {
      public BaseField select(final Tuples._2<BaseField, Boolean> it) {
        return (BaseField) it._0();
      }
    }).distinct();
    final List<ParseTreeNode> nodes = filter.getNodes();
    AbstractFilter.traverse(filter, new _FunctionTypes._void_P1_E0<AbstractFilter<Entity>>() {
      public void invoke(AbstractFilter<Entity> it) {
        it.setSortNodes(categories, nodes);
      }
    });
  }

  public Iterable<Entity> getIssues(@NotNull Context loggedInUser, @NotNull Entity me) {
    // Any parse error turns the result into an empty iterable typed as Issue instead of running
    // the filter.
    if (ListSequence.fromList(filter.getParseErrors()).isNotEmpty()) {
      return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    }
    Iterable<Entity> issues = filter.getUnsecured(loggedInUser, me);

    return issues;
  }

  public boolean matchesIssue(Entity e, Context loggedInUser, Entity me) {
    // Short-circuits on parse errors, so the filter is not asked at all.
    return ListSequence.fromList(filter.getParseErrors()).isEmpty() && filter.containsUnsecured(e, loggedInUser, me);
  }

  public SortIssueFilter getFilter() {
    return filter;
  }

  public Iterable<Entity> getProjects() {
    return filter.getMatchingProjects();
  }

  /**
   * Gathers the queries of TextSearchFilter nodes in traversal order, skipping null or empty ones.
   */
  public Iterable<String> getTextSearch() {
    final List<String> res = ListSequence.fromList(new ArrayList<String>());
    AbstractFilter.traverse(filter, new _FunctionTypes._void_P1_E0<AbstractFilter<Entity>>() {
      public void invoke(AbstractFilter<Entity> f) {
        if (f instanceof TextSearchFilter) {
          TextSearchFilter textSearchFilter = (TextSearchFilter) f;
          String query = textSearchFilter.getQuery();
          if (StringUtils.isNotEmpty(query)) {
            ListSequence.fromList(res).addElement(query);
          }
        }
      }
    });
    return res;
  }

  public Iterable<ParseError> getParseErrors() {
    return filter.getParseErrors();
  }

  @Override
  public String toString() {
    return filter.toString();
  }
}
