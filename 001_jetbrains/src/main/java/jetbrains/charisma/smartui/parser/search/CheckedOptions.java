/*
 * Keeps, per field group, the set of checked values in insertion order and turns them into query
 * text against the parsed request given at construction. Each changing call (setChecked,
 * setAllChecked) ends by printing a new query from getQuery, and the stored request is only read
 * there. Groups whose sets become empty are removed, so a key that is present always means at
 * least one checked value.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;

/**
 * The sidebar options checked over a parsed search request: per field, the values the request must
 * also match. Each change returns the request rewritten to require the checked values.
 */
public class CheckedOptions {
  private ASTNode searchRequest;
  /**
   * The linked collections keep groups and values in the order they were first checked, and the
   * fallback query in getQuery lists them in that order.
   */
  private Map<BaseField, Set<IFieldValue>> checked = MapSequence.fromMap(new LinkedHashMap<BaseField, Set<IFieldValue>>());

  public CheckedOptions(ASTNode searchRequest) {
    this.searchRequest = searchRequest;
  }

  /**
   * Every value of the group checked restricts nothing, so the group is dropped.
   */
  public String setAllChecked(BaseField filterGroup) {
    MapSequence.fromMap(checked).removeKey(filterGroup);
    return getQuery();
  }

  public String setChecked(Iterable<FilterParam> filterParams, boolean check) {
    for (FilterParam param : Sequence.fromIterable(filterParams)) {
      // Each param names its group and its value; a group's set is created the first time it is
      // used.
      Set<IFieldValue> values = MapSequence.fromMap(checked).get(param.getFilterGroup());
      if (values == null) {
        values = SetSequence.fromSet(new LinkedHashSet<IFieldValue>());
        MapSequence.fromMap(checked).put(param.getFilterGroup(), values);
      }
      if (check) {
        SetSequence.fromSet(values).addElement(param.getFilterField());
      } else {
        // Unchecking a value that was never checked creates the set and then drops it again,
        // leaving the map unchanged.
        SetSequence.fromSet(values).removeElement(param.getFilterField());
      }
      if (SetSequence.fromSet(values).isEmpty()) {
        MapSequence.fromMap(checked).removeKey(param.getFilterGroup());
      }
    }
    return getQuery();
  }

  /**
   * A group with nothing checked restricts nothing, so all of its values count as checked.
   */
  public boolean areAllChecked(BaseField filterGroup) {
    return !(MapSequence.fromMap(checked).containsKey(filterGroup));
  }

  public boolean isChecked(FilterParam filterParam) {
    Set<IFieldValue> values = MapSequence.fromMap(checked).get(filterParam.getFilterGroup());
    return values != null && SetSequence.fromSet(values).contains(filterParam.getFilterField());
  }

  public boolean isAnyChecked() {
    return !(MapSequence.fromMap(checked).isEmpty());
  }

  /**
   * When the checked values contradict every or-branch, the request and the checked values are
   * joined by "and", which matches nothing.
   */
  private String getQuery() {
    if (MapSequence.fromMap(checked).isEmpty()) {
      return RenderingUtil.print(searchRequest);
    }
    // Only the first "body" child is used; a null request has no body.
    ASTNode body = (searchRequest == null ? null : Sequence.fromIterable(ASTNode.<ASTNode>getChildren(searchRequest, "body")).first());
    // ConjunctUtil gets the first try at merging the checked values into the request, and its
    // result is printed as it is whenever there is one.
    ASTNode conjunct = (body == null ? null : ConjunctUtil.conjugate(searchRequest, checked));
    if (conjunct != null) {
      return RenderingUtil.print(conjunct);
    }
    // Fallback: one term with a categorized part per group, listing each value with its range end
    // name.
    ASTNode term = new ASTNode(SearchRequestParser.TERM);
    for (BaseField field : SetSequence.fromSet(MapSequence.fromMap(checked).keySet())) {
      ASTNode categorized = ASTUtil.addCategorized(term, field, null);
      for (IFieldValue value : SetSequence.fromSet(MapSequence.fromMap(checked).get(field))) {
        ASTUtil.addValue(categorized, value.getName(), value.getRangeEndName());
      }
    }
    ASTNode request = ASTUtil.toSingleTermSearchRequest(term);
    // Without a body the checked values alone make the query; with one, the body is hung under an
    // AND operand of the new request's first orHead.
    if (body != null) {
      ASTNode and = Sequence.fromIterable(ASTNode.<ASTNode>getChildren(Sequence.fromIterable(ASTNode.<ASTNode>getChildren(request, "body")).first(), "orHead")).first();
      ASTNode.addChild(ASTNode.addChild(and, "andTail", new ASTNode(SearchRequestParser.AND_OPERAND)), "orExpression", body.<ASTNode>copy());
    }
    return RenderingUtil.print(request);
  }
}
