/*
 * Narrows a parsed search request so that it also requires the given values for the given fields,
 * and returns a new request tree, or null when nothing could match. conjugate walks the OR
 * expression, and conjugateAndExpression copies each AND branch and picks the term to merge into.
 * conjunct then reconciles each field's requested values with the positive, negative and issue
 * nodes already in that term, adding, keeping or detaching nodes. A branch whose values contradict
 * the requested ones is dropped from the result.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.complex.group.GroupFieldValue;
import jetbrains.charisma.customfields.complex.state.GroupStateFieldValue;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.NamedDatePeriodFieldValue;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;

public class ConjunctUtil {
  /**
   * Yields the one unique id of the field on a category value's left side, or a single null if
   * that field was not resolved; used by where to keep only values of a given field.
   */
  private static final _FunctionTypes._return_P1_E0<? extends Iterable<String>, ? super CategoryParser.CategoryValueASTNode> CATEGORY_VALUE_MATCHER = new _FunctionTypes._return_P1_E0<Iterable<String>, CategoryParser.CategoryValueASTNode>() {
    public Iterable<String> invoke(CategoryParser.CategoryValueASTNode value) {
      BaseField field = ((CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(value, "leftValue")).first()).field;
      return Sequence.singleton(field != null ? field.getUniqueId() : null);
    }
  };
  /**
   * Flattens, over all filter values of an alone value, the field ids that each value's alone
   * field reports, so where can check that they all point to one field.
   */
  private static final _FunctionTypes._return_P1_E0<? extends Iterable<String>, ? super SearchRequestParser.AloneValueASTNode> ALONE_VALUE_MATCHER = new _FunctionTypes._return_P1_E0<ISequence<String>, SearchRequestParser.AloneValueASTNode>() {
    public ISequence<String> invoke(final SearchRequestParser.AloneValueASTNode value) {
      return Sequence.fromIterable(value.filterValues).translate(new ITranslator2<IFieldValue, String>() {
        public Iterable<String> translate(IFieldValue it) {
          return it.getAloneField().getIdsForFieldValue(it);
        }
      });
    }
  };

  /**
   * The result is a fresh SEARCH_REQUEST holding the conjugated OR expression in "body"; null
   * means every AND branch became contradictory.
   */
  public static ASTNode conjugate(ASTNode node, Map<BaseField, Set<IFieldValue>> values) {
    ASTNode conjugatedOr = ConjunctUtil.conjugateOrExpression((ASTNode) Sequence.fromIterable(ASTNode.getChildren(node, "body")).first(), values);
    if (conjugatedOr != null) {
      ASTNode conjunct = new ASTNode(SearchRequestParser.SEARCH_REQUEST);
      ASTNode.addChild(conjunct, "body", conjugatedOr);
      return conjunct;
    } else {
      return null;
    }
  }

  /**
   * The first surviving AND branch becomes "orHead" and later ones "orTail", so dropped branches
   * leave no gaps; returns null if none survive.
   */
  private static ASTNode conjugateOrExpression(ASTNode node, Map<BaseField, Set<IFieldValue>> values) {
    ASTNode conjugatedOr = null;
    for (ASTNode expr : Sequence.fromIterable(node.children(new ASTType[]{SearchRequestParser.AND_EXPRESSION}))) {
      ASTNode conjugatedAnd = ConjunctUtil.conjugateAndExpression(expr, values);
      if (conjugatedAnd != null) {
        if (conjugatedOr == null) {
          conjugatedOr = new ASTNode(SearchRequestParser.OR_EXPRESSION);
          ASTNode.addChild(conjugatedOr, "orHead", conjugatedAnd);
        } else {
          ASTNode.addChild(conjugatedOr, "orTail", conjugatedAnd);
        }
      }
    }
    return conjugatedOr;
  }

  /**
   * Edits go to a copy of the branch, and that copy is returned only when every field could be
   * conjoined, otherwise null.
   */
  private static ASTNode conjugateAndExpression(ASTNode node, Map<BaseField, Set<IFieldValue>> values) {
    ASTNode clone = node.copy();
    ASTNode term = null;
    // A branch with no "andTail" is a single operand, so its term can be merged into directly;
    // with several operands term stays null.
    if (Sequence.fromIterable(ASTNode.getChildren(clone, "andTail")).isEmpty()) {
      term = (ASTNode) Sequence.fromIterable(ASTNode.getChildren((ASTNode) Sequence.fromIterable(ASTNode.getChildren(clone, "andHead")).first(), "term")).first();
    }

    // A new AND operand with an empty term is appended instead when there is no single term, when
    // any requested field is multivalue, or when the term holds values that cannot be intersected,
    // so the new values are ANDed rather than merged.
    if (term == null || SetSequence.fromSet(MapSequence.fromMap(values).keySet()).where(new IWhereFilter<BaseField>() {
      public boolean accept(BaseField it) {
        return it.isMultivalue();
      }
    }).isNotEmpty() || containsUnintersectableFieldValues(term)) {
      term = ASTNode.addChild(ASTNode.addChild(clone, "andTail", new ASTNode(SearchRequestParser.AND_OPERAND)), "term", new ASTNode(SearchRequestParser.TERM));
    }

    if (conjunctForTerm(term, values)) {
      return clone;
    } else {
      return null;
    }
  }

  /**
   * True if any alone value carries a group state, named date period or group value, or any
   * category field carries a named date period or group value.
   */
  private static boolean containsUnintersectableFieldValues(ASTNode node) {
    return (Sequence.fromIterable(node.descendants(new ASTType[]{SearchRequestParser.ALONE_VALUE})).where(new IWhereFilter<SearchRequestParser.AloneValueASTNode>() {
      public boolean accept(SearchRequestParser.AloneValueASTNode it) {
        for (IFieldValue value : Sequence.fromIterable(it.filterValues)) {
          if (value instanceof GroupStateFieldValue) {
            return true;
          }
          if (value instanceof NamedDatePeriodFieldValue) {
            return true;
          }
          if (value instanceof GroupFieldValue) {
            return true;
          }
        }
        return false;
      }
    }).isNotEmpty() || Sequence.fromIterable(node.descendants(new ASTType[]{CategoryParser.CATEGORY_FIELD})).where(new IWhereFilter<CategoryParser.CategoryFieldASTNode>() {
      public boolean accept(CategoryParser.CategoryFieldASTNode it) {
        for (IFieldValue value : ListSequence.fromList(it.fieldValues)) {
          if (value instanceof NamedDatePeriodFieldValue) {
            return true;
          }
          if (value instanceof GroupFieldValue) {
            return true;
          }
        }
        return false;
      }
    }).isNotEmpty());
  }

  /**
   * Stops at the first field whose values cannot be reconciled; edits already made by earlier
   * fields stay on the copy, which the caller then discards.
   */
  private static boolean conjunctForTerm(ASTNode node, Map<BaseField, Set<IFieldValue>> values) {
    for (final BaseField field : SetSequence.fromSet(MapSequence.fromMap(values).keySet())) {
      if (!(ConjunctUtil.conjunct(node, field, MapSequence.fromMap(values).get(field)))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only categorized items whose head lists this field are considered, and new values go into the
   * last of them.
   */
  private static boolean conjunct(final ASTNode node, final BaseField field, Iterable<IFieldValue> filterFields) {
    final Iterable<ASTNode> existingCategories = Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(node, "item"), "categorized")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(it, "head")).first()).fields).contains(field);
      }
    }).toListSequence();
    // Positive nodes are category values without a range end, alone values that refer only to this
    // field, and issue nodes when the field is ISSUE.
    List<ASTNode> pos = ListSequence.fromList(new ArrayList<ASTNode>());
    ListSequence.fromList(pos).addSequence(Sequence.fromIterable(existingCategories).translate(new ITranslator2<ASTNode, CategoryParser.CategoryValueASTNode>() {
      public Iterable<CategoryParser.CategoryValueASTNode> translate(ASTNode it) {
        return ConjunctUtil.getValueNodes(it, field, true);
      }
    }));
    ListSequence.fromList(pos).addSequence(Sequence.fromIterable(ConjunctUtil.getPositiveAloneValueNodes(node, field)));
    ListSequence.fromList(pos).addSequence(Sequence.fromIterable(ConjunctUtil.getIssueNodes(node, field)));
    // Negative nodes are negated category values and negated alone values of this field.
    List<ASTNode> neg = ListSequence.fromList(new ArrayList<ASTNode>());
    ListSequence.fromList(neg).addSequence(Sequence.fromIterable(existingCategories).translate(new ITranslator2<ASTNode, CategoryParser.CategoryValueASTNode>() {
      public Iterable<CategoryParser.CategoryValueASTNode> translate(ASTNode it) {
        return ConjunctUtil.getValueNodes(it, field, false);
      }
    }));
    ListSequence.fromList(neg).addSequence(Sequence.fromIterable(ConjunctUtil.getNegativeAloneValueNodes(node, field)));

    // With no existing constraint on the field, all requested values are simply added.
    if (ListSequence.fromList(pos).isEmpty() && ListSequence.fromList(neg).isEmpty()) {
      addNodes(node, field, existingCategories, filterFields);
      return true;
    }
    // Only exclusions exist: the requested values minus the excluded ones are added, e.g. term
    // "-Fixed" with requested {Fixed, Open} adds Open; if every requested value is excluded the
    // branch is contradictory.
    if (ListSequence.fromList(pos).isEmpty()) {
      Iterable<IFieldValue> addValues = Sequence.fromIterable(filterFields).subtract(Sequence.<IFieldValue>fromIterable(asFields(neg, field)));
      if (Sequence.fromIterable(addValues).isEmpty()) {
        return false;
      }
      addNodes(node, field, existingCategories, addValues);
    } else {
      // Existing positives are intersected with the requested values and the excluded ones
      // removed, e.g. positives {Open, Fixed}, requested {Fixed, Verified}, no negatives gives
      // {Fixed}; an empty set means contradiction.
      final Iterable<IFieldValue> keepValues = SetSequence.fromSetWithValues(new HashSet<IFieldValue>(), Sequence.fromIterable(Sequence.<IFieldValue>fromIterable(asFields(pos, field))).intersect(Sequence.fromIterable(filterFields)).subtract(Sequence.<IFieldValue>fromIterable(asFields(neg, field))));
      if (Sequence.fromIterable(keepValues).isEmpty()) {
        return false;
      }
      Iterable<IFieldValue> newValues = Sequence.fromIterable(keepValues).subtract(Sequence.<IFieldValue>fromIterable(asFields(pos, field)));
      if (Sequence.fromIterable(newValues).isNotEmpty()) {
        addNodes(node, field, existingCategories, newValues);
      }
      // Positive nodes sharing no value with the kept set are removed, so in the example above the
      // Open node goes and Fixed stays.
      ConjunctUtil.detach(ListSequence.fromList(pos).where(new IWhereFilter<ASTNode>() {
        public boolean accept(ASTNode it) {
          return Sequence.fromIterable(keepValues).intersect(Sequence.<IFieldValue>fromIterable(asFields(it, field))).isEmpty();
        }
      }));
    }
    // Negatives are dropped because the positives left now express the constraint, and categorized
    // items emptied by the removals are deleted.
    ConjunctUtil.detach(neg);
    ConjunctUtil.detach(Sequence.fromIterable(existingCategories).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTUtil.getCategoryValues(it)).isEmpty();
      }
    }));
    return true;
  }

  /**
   * Reuses the last matching categorized item or creates one for the field, then adds each value
   * by name with its range end name.
   */
  private static void addNodes(ASTNode node, BaseField field, Iterable<ASTNode> existingCategories, Iterable<IFieldValue> newValues) {
    ASTNode categorized = Sequence.fromIterable(existingCategories).last();
    if (categorized == null) {
      categorized = ASTUtil.addCategorized(node, field, null);
    }
    for (IFieldValue newValue : Sequence.fromIterable(newValues)) {
      ASTUtil.addValue(categorized, newValue.getName(), newValue.getRangeEndName());
    }
  }

  /**
   * Values with a "rightValue" under "rangeEnd" are ranges and are skipped; pos selects plain or
   * negated values.
   */
  private static Iterable<CategoryParser.CategoryValueASTNode> getValueNodes(ASTNode node, final BaseField field, final boolean pos) {
    return where(Sequence.fromIterable(ASTUtil.getCategoryValues(node)).where(new IWhereFilter<CategoryParser.CategoryValueASTNode>() {
      public boolean accept(CategoryParser.CategoryValueASTNode it) {
        return it.pos == pos && Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "rangeEnd"), "rightValue")).isEmpty();
      }
    }), field, CATEGORY_VALUE_MATCHER);
  }

  /**
   * Issue nodes count as positives only for the ISSUE field; for any other field this returns
   * null.
   */
  private static Iterable<SearchRequestParser.IssueASTNode> getIssueNodes(ASTNode node, BaseField field) {
    Iterable<SearchRequestParser.IssueASTNode> issues = null;
    if (PredefinedField.ISSUE.equals(field)) {
      issues = ASTNode.getChildren(ASTNode.getChildren(node, "item"), "issue");
    }
    return issues;
  }

  /**
   * Alone values are reached through item, then "positiveAlone", then "value"; the negative
   * variant below uses "negativeAlone".
   */
  private static Iterable<SearchRequestParser.AloneValueASTNode> getPositiveAloneValueNodes(ASTNode node, BaseField field) {
    return where(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(node, "item"), "positiveAlone"), "value"), field, ALONE_VALUE_MATCHER);
  }

  private static Iterable<SearchRequestParser.AloneValueASTNode> getNegativeAloneValueNodes(ASTNode node, BaseField field) {
    return where(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(node, "item"), "negativeAlone"), "value"), field, ALONE_VALUE_MATCHER);
  }

  /**
   * Keeps an item only if every id from getFieldIds is the same and equals the field's unique id,
   * e.g. ids [state, state] pass for state but [state, priority] fail.
   */
  private static <T> Iterable<T> where(Iterable<T> items, final BaseField field, final _FunctionTypes._return_P1_E0<? extends Iterable<String>, ? super T> getFieldIds) {
    final String fieldId = field.getUniqueId();
    return Sequence.fromIterable(items).where(new IWhereFilter<T>() {
      public boolean accept(T it) {
        String theOnlyId = null;
        // theOnlyId holds the first id seen; any later different id rejects the item at once.
        for (String valueFieldId : Sequence.fromIterable(getFieldIds.invoke(it))) {
          if (theOnlyId == null) {
            theOnlyId = valueFieldId;
          } else if (nullSafeNotEquals(theOnlyId, valueFieldId)) {
            return false;
          }
        }
        // With no ids at all theOnlyId stays null, so the item passes only if the field's own id
        // is null.
        return nullSafeEquals(theOnlyId, fieldId);
      }
    });
  }

  private static Iterable<IFieldValue> asFields(Iterable<ASTNode> nodes, final BaseField field) {
    return Sequence.fromIterable(nodes).translate(new ITranslator2<ASTNode, IFieldValue>() {
      public Iterable<IFieldValue> translate(ASTNode it) {
        return asFields(it, field);
      }
    });
  }

  /**
   * Category values give their field's values only when that field is the requested one, otherwise
   * null; alone values give all their filter values and an issue node gives its single issue
   * value.
   */
  private static Iterable<IFieldValue> asFields(ASTNode node, BaseField field) {
    ASTNode current = node;
    if (current.hasType(CategoryParser.CATEGORY_VALUE)) {
      CategoryParser.CategoryValueASTNode categoryValue = (CategoryParser.CategoryValueASTNode) current;
      CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(categoryValue, "leftValue")).first();
      return sameField(categoryField.field, field) ? categoryField.fieldValues : null;
    } else if (current.hasType(SearchRequestParser.ALONE_VALUE)) {
      SearchRequestParser.AloneValueASTNode aloneValue = (SearchRequestParser.AloneValueASTNode) current;
      return aloneValue.filterValues;
    } else if (current.hasType(SearchRequestParser.ISSUE)) {
      SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) current;
      return Sequence.singleton(issue.issueValue);
    }
    ASTNode any = current;
    return null;
  }

  /**
   * The nodes are first copied into a list because deleting them changes the tree that the lazy
   * sequences read from.
   */
  private static <T extends ASTNode> void detach(Iterable<T> nodes) {
    for (T node : Sequence.fromIterable(nodes).toListSequence()) {
      ASTNode current = node;
      if (current.hasType(CategoryParser.CATEGORY_VALUE)) {
        CategoryParser.CategoryValueASTNode categoryValue = (CategoryParser.CategoryValueASTNode) current;
        ASTNode.delete(categoryValue);
      } else if (current.hasType(SearchRequestParser.ALONE_VALUE)) {
        SearchRequestParser.AloneValueASTNode aloneValue = (SearchRequestParser.AloneValueASTNode) current;
        // An alone value sits two levels under its term item, so the whole item is deleted.
        ASTNode termItem = ASTNode.getParent(ASTNode.getParent((aloneValue)));
        ASTNode.delete(termItem);
      } else if (current.hasType(SearchRequestParser.ISSUE)) {
        SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) current;
        // An issue node and a categorized node are each removed by deleting their parent item.
        ASTNode.delete(ASTNode.<ASTNode>getParent((issue)));
      } else if (current.hasType(SearchRequestParser.CATEGORIZED)) {
        ASTNode categorized = (current);
        ASTNode.delete(ASTNode.<ASTNode>getParent(categorized));
      }
    }
  }

  /**
   * Null-aware comparisons: two nulls are equal, a null and a non-null are not, otherwise equals
   * decides.
   */
  private static boolean nullSafeNotEquals(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean sameField(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
