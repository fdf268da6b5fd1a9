/*
 * Turns the syntax tree of a search request into a result of type T and leaves the query
 * primitives to subclasses. filter() rejects trees with parse errors and, when context folders are
 * set, intersects the request with the union of the folders' results. It then descends: an
 * or-expression unions its and-expressions, an and-expression intersects its operands, and an
 * operand is either a term or a nested or-expression. Each term fills the pos and neg maps with
 * per-field results, calls merge() to combine them and then ANDs in text searches. The pos, neg,
 * context and me fields hold the state of the term being evaluated, and the next term overwrites
 * them.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a {@code T} from the AST of a search request. Implementations supply the
 * primitives ({@code and()}, {@code or()}, {@code empty()}, {@code merge()} and the
 * value lookups); {@code merge()} combines the {@code pos} and {@code neg} maps
 * collected for each term.
 */
public abstract class SearchRequestExecutor<T> {

  /**
   * Limit on how many values one request part may expand to. Because assertMaxHandledValues
   * pre-increments, a count of 199 passes and a count of 200 already throws.
   */
  public static final int MAX_VALUES_HANDLED = 200;

  /**
   * Per-term results keyed by field unique id, each entry being the OR of everything appended for
   * that field. pos gets positive conditions and neg gets negative ones; merge() takes no
   * arguments, so it works from these.
   */
  protected Map<String, T> pos;
  protected Map<String, T> neg;

  /**
   * Set for each term, so the subclass primitives and the quoted-value flag work on the caller's
   * context and user.
   */
  protected Context context;
  protected Entity me;

  @NotNull
  public T filter(final ASTNode searchRequest, @NotNull final Context context, final Entity me) {
    // A request with parse errors yields empty() instead of a partial evaluation.
    if (hasErrors(searchRequest)) {
      return empty();
    }

    // Folder scoping applies only when the folder sequence exists and its first element is not
    // null; otherwise the request is evaluated alone.
    if (context.getContextFolders() != null
    && !EntityOperations.equals(QueryOperations.getFirst(context.getContextFolders()), null)) {
      // Folder filters get a fresh context that carries only the current activity, not the
      // caller's folders or quoted-value flag.
      Context parentContext = new Context();
      parentContext.setCurrentActivity(context.getCurrentActivity());

      T contextFoldersResult = null;
      for (Entity folder : Sequence.fromIterable(context.getContextFolders())) {
        // Null folder results are skipped: while no non-null result has been seen, the next
        // folder's result is taken as is, and union ignores a null right side.
        if (contextFoldersResult == null) {
          contextFoldersResult = filterContextIssueFolder(folder, parentContext, me);
        } else {
          contextFoldersResult = union(contextFoldersResult, filterContextIssueFolder(folder, parentContext, me));
        }
      }
      // If every folder returned null, intersect leaves the request result unchanged.
      return intersect(filterSearchRequest(searchRequest, context, me), contextFoldersResult);
    }
    return filterSearchRequest(searchRequest, context, me);
  }

  @Nullable
  protected abstract T filterContextIssueFolder(@NotNull final Entity folder, Context parentContext, Entity me);

  @NotNull
  private T filterSearchRequest(final ASTNode searchRequest, final Context context, final Entity me) {
    // A missing body gives a null or-expression, which filterOrExpression maps to empty().
    final ASTNode orExpression = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(searchRequest, "body")).first();
    return filterOrExpression(orExpression, context, me);
  }

  @NotNull
  private T filterOrExpression(final ASTNode orExpression, final Context context, final Entity me) {
    if (orExpression == null) {
      return empty();
    }

    // Head item of the or-expression.
    ASTNode ast = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(orExpression, "orHead")).first();
    T result = filterAndExpression(ast, context, me);

    for (ASTNode orAnd : Sequence.fromIterable(ASTNode.getChildren(orExpression, "orTail"))) {
      T issues = filterAndExpression(orAnd, context, me);
      result = union(result, issues);
    }
    return result;
  }

  @NotNull
  private T filterAndExpression(final ASTNode andExpression, final Context context, final Entity me) {
    // Filter head item in AndExpression.
    ASTNode ast = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(andExpression, "andHead")).first();
    T result = filterAndOperand(ast, context, me);

    for (ASTNode andOperand : Sequence.fromIterable(ASTNode.getChildren(andExpression, "andTail"))) {
      T issues = filterAndOperand(andOperand, context, me);
      // Operands are intersected left to right, so x, y, z become and(and(x, y), z) when all are
      // non-null.
      result = intersect(result, issues);
    }
    return result;
  }

  @NotNull
  private T filterAndOperand(final ASTNode operand, final Context context, final Entity me) {
    ASTNode term = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(operand, "term")).first();

    // An operand without a term is a parenthesized group, evaluated by recursing into
    // filterOrExpression.
    return term != null ? filterRequestTerm(term, context, me) : filterOrExpression((ASTNode) Sequence.fromIterable(ASTNode.getChildren(operand, "orExpression")).first(), context, me);
  }

  @NotNull
  private T filterRequestTerm(final ASTNode term, final Context context, final Entity me) {
    // Fresh maps for each term keep one term's fields out of the next. Insertion order, with
    // access order off, lets merge() see fields in the order they first appear.
    this.pos = MapSequence.fromMap(new LinkedHashMap<String,T>(16, (float) 0.75, false));
    this.neg = MapSequence.fromMap(new LinkedHashMap<String,T>(16, (float) 0.75, false));
    this.context = context;
    this.me = me;

    // Process positive alone values
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "positiveAlone")).isNotEmpty();
      }
    })) {
      // Only the first value node under positiveAlone is used for each item.
      SearchRequestParser.AloneValueASTNode value = (SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(item, "positiveAlone"), "value")).first();
      appendAloneValueIssues(value, true);
    }

    // Process negative alone values
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "negativeAlone")).isNotEmpty();
      }
    })) {
      SearchRequestParser.AloneValueASTNode value = (SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(item, "negativeAlone"), "value")).first();
      appendAloneValueIssues(value, false);
    }

    // Process issue ids
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "issue")).isNotEmpty();
      }
    })) {
      SearchRequestParser.IssueASTNode value = (SearchRequestParser.IssueASTNode) Sequence.fromIterable(ASTNode.getChildren(item, "issue")).first();
      // Issue ids always land in the pos map, through appendAloneIssueIds.
      appendAloneIssueIds(value);
    }

    // Process "has" fields
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "categorized"), "hasEnd")).isNotEmpty();
      }
    })) {
      // The head and every tail entry of a has-list are each applied under their own field id.
      Iterable<PredefinedParser.HasFieldASTNode> values = Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(item, "categorized"), "hasEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(item, "categorized"), "hasEnd"), "tail")));
      for (PredefinedParser.HasFieldASTNode value : values) {
        appendHasFieldIssues(value);
      }
    }

    // Process categories having field values
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "categorized"), "valueEnd")).isNotEmpty();
      }
    })) {
      Iterable<CategoryParser.CategoryValueASTNode> values = Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(item, "categorized"), "valueEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(item, "categorized"), "valueEnd"), "tail")));
      // A category value counts as a range exactly when its rangeEnd has a rightValue. All single
      // values of the item are processed before its ranges.
      Iterable<CategoryParser.CategoryValueASTNode> singleValues = Sequence.fromIterable(values).where(new IWhereFilter<CategoryParser.CategoryValueASTNode>() {
        public boolean accept(CategoryParser.CategoryValueASTNode it) {
          return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "rangeEnd"), "rightValue")).isEmpty();
        }
      });
      for (CategoryParser.CategoryValueASTNode value : Sequence.fromIterable(singleValues)) {
        appendCategorizedValueIssues(value);
      }

      Iterable<CategoryParser.CategoryValueASTNode> rangeValues = Sequence.fromIterable(values).where(new IWhereFilter<CategoryParser.CategoryValueASTNode>() {
        public boolean accept(CategoryParser.CategoryValueASTNode it) {
          return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "rangeEnd"), "rightValue")).isNotEmpty();
        }
      });
      for (CategoryParser.CategoryValueASTNode value : Sequence.fromIterable(rangeValues)) {
        appendCategorizedRangeIssues(value);
      }
    }

    // All structured field conditions are combined here, before any text condition, so the text
    // searches below narrow the merged result.
    T result = merge();

    // Process quoted and negative text
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "quotedText")).isNotEmpty() || Sequence.fromIterable(ASTNode.getChildren(it, "negativeText")).isNotEmpty();
      }
    })) {
      // Each quoted or negative text item is a separate filterText call whose polarity comes from
      // the item, and each call is ANDed onto the result.
      result = and(result, filterText(TextSearchAnalyzer.isPositiveText(item), TextSearchAnalyzer.getQuery(item)));
    }

    // Process other text
    StringBuilder textSearch = new StringBuilder();

    // Plain text items are joined into one positive query: items foo and bar give a single
    // filterText(true, "foo bar") call.
    for (ASTNode item : Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return Sequence.fromIterable(ASTNode.getChildren(it, "text")).isNotEmpty();
      }
    })) {
      if (textSearch.length() > 0) {
        textSearch.append(' ');
      }
      textSearch.append(TextSearchAnalyzer.getQuery(item));
    }
    if (textSearch.length() > 0) {
      result = and(result, filterText(true, textSearch.toString()));
    }
    return result;
  }

  /**
   * Unions the results of every value of a stand-alone word and appends that one union under each
   * field id the values map to. A word matching two fields therefore ORs the same result into both
   * entries. Ids are deduplicated in first-seen order, and nothing is appended when there are no
   * values.
   */
  private void appendAloneValueIssues(SearchRequestParser.AloneValueASTNode aloneValue, boolean pos) {
    T issues = null;

    int filterValuesCount = 0;
    Set<String> ids = SetSequence.fromSet(new LinkedHashSet<String>());
    for (IFieldValue value : Sequence.fromIterable(aloneValue.filterValues)) {
      filterValuesCount++;
      // The count is checked before each value, so the 200th value throws.
      assertMaxHandledValues(filterValuesCount, ASTNode.getParent(aloneValue));

      BaseField field = value.getAloneField();

      // The quoted flag comes from the node's first value child and is set only around getValue,
      // then reset to false.
      pushQuotedValueState((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(aloneValue, "value")).first());
      T valueIssues = getValue(field, value, pos);
      popQuotedValueState();

      issues = union(issues, valueIssues);
      SetSequence.fromSet(ids).addSequence(Sequence.fromIterable(field.getIdsForFieldValue(value)));
    }
    for (String uniqueId : SetSequence.fromSet(ids)) {
      append(get(pos), uniqueId, issues);
    }
  }

  private void appendCategorizedValueIssues(CategoryParser.CategoryValueASTNode valueNode) {
    T issues = null;
    BaseField f = ((CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(valueNode, "leftValue")).first()).field;
    List<IFieldValue> fieldValues = ((CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(valueNode, "leftValue")).first()).fieldValues;
    // Checked once for the whole list; the error message renders the grandparent node.
    assertMaxHandledValues(ListSequence.fromList(fieldValues).count(), ASTNode.getParent(ASTNode.getParent(valueNode)));

    for (IFieldValue v : ListSequence.fromList(fieldValues)) {
      pushQuotedValueState((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(valueNode, "leftValue"), "value")).first());
      issues = union(issues, getValue(f, v, valueNode.pos));
      popQuotedValueState();
    }
    // The union is stored only when the category resolved to a field.
    if (f != null) {
      append(get(valueNode.pos), f.getUniqueId(), issues);
    }
  }

  private void appendHasFieldIssues(PredefinedParser.HasFieldASTNode hasField) {
    BaseField field = hasField.field;

    // Presence check for the field, filed under its id in pos or neg according to the node's
    // polarity.
    T issues = hasField(field);
    append(get(hasField.pos), field.getUniqueId(), issues);
  }

  private void appendCategorizedRangeIssues(CategoryParser.CategoryValueASTNode rangeNode) {
    CategoryParser.CategoryFieldASTNode left = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(rangeNode, "leftValue")).first();
    CategoryParser.CategoryFieldASTNode right = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(rangeNode, "rangeEnd"), "rightValue")).first();
    // Stays true when the two ends name different fields, or when no left/right pair produced a
    // range result; either case triggers the fallback below.
    boolean rangeMatchsNothing = true;
    if (nullSafeEquals(left.field, right.field)) {  // left and right parts refer to one field
      // getRangeValue runs for every left/right pair, so the product is checked: 14 by 14 values
      // (196) passes, while 15 by 14 values (210) throws.
      assertMaxHandledValues(ListSequence.fromList(left.fieldValues).count() * ListSequence.fromList(right.fieldValues).count(), ASTNode.getParent(ASTNode.getParent(rangeNode)));

      T issues = null;
      BaseField field = left.field;
      for (IFieldValue leftValue : ListSequence.fromList(left.fieldValues)) {
        for (IFieldValue rightValue : ListSequence.fromList(right.fieldValues)) {
          issues = union(issues, getRangeValue(field, leftValue, rightValue, rangeNode.pos));
        }
      }
      append(get(rangeNode.pos), field.getUniqueId(), issues);

      rangeMatchsNothing = issues == null;
    }
    // The fallback treats both ends as independent values. Each side's values are unioned and
    // filed under that side's field id, so with equal fields append ORs the two unions together.
    // Its cost is the sum: 3 left and 4 right values give 7 getValue calls instead of 12 range
    // calls.
    if (rangeMatchsNothing) {
      assertMaxHandledValues(ListSequence.fromList(left.fieldValues).count() + ListSequence.fromList(right.fieldValues).count(), ASTNode.getParent(ASTNode.getParent(rangeNode)));
      T issues = null;

      // Search issues by left part
      for (IFieldValue value : ListSequence.fromList(left.fieldValues)) {
        pushQuotedValueState((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(left, "value")).first());
        issues = union(issues, getValue(left.field, value, rangeNode.pos));
        popQuotedValueState();
      }
      append(get(rangeNode.pos), left.field.getUniqueId(), issues);

      // Search issues by right part
      issues = null;
      for (IFieldValue value : ListSequence.fromList(right.fieldValues)) {
        pushQuotedValueState((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(right, "value")).first());
        issues = union(issues, getValue(right.field, value, rangeNode.pos));
        popQuotedValueState();
      }
      append(get(rangeNode.pos), right.field.getUniqueId(), issues);
    }
  }

  private void appendAloneIssueIds(SearchRequestParser.IssueASTNode node) {
    BaseField field = PredefinedField.ISSUE;
    T nodeIssues = getValue(field, node.issueValue, true);
    // The issue also matches as an exact phrase: the identifier is wrapped in double quotes, so
    // abc becomes "abc", searched as positive text and ORed in.
    nodeIssues = or(nodeIssues, filterText(true, '\"' + ((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(node, "value")).first()).identifier + '\"'));
    // Writes to the pos field directly, so issue ids are never negated.
    append(pos, field.getUniqueId(), nodeIssues);
  }

  private void append(Map<String, T> map, String field, T appendedValue) {
    // Null means no result and is ignored. The first value for a field is stored as is, and later
    // ones are ORed onto it.
    if (appendedValue != null) {

      T currentValue = MapSequence.fromMap(map).get(field);
      if (currentValue == null) {
        currentValue = appendedValue;
      } else {
        currentValue = or(currentValue, appendedValue);
      }
      MapSequence.fromMap(map).put(field, currentValue);
    }
  }

  /**
   * Null means absence: union(null, x) and union(x, null) return x, union(null, null) stays null,
   * and or() is called only when both sides are non-null.
   */
  private T union(T left, T right) {
    T result = left;
    if (right != null) {
      result = left == null ? right : or(left, right);
    }
    return result;
  }

  /**
   * Same null handling as union but with and(): a null side means no constraint rather than an
   * empty result, so intersect(x, null) is x.
   */
  private T intersect(T left, T right) {
    T result = left;
    if (right != null) {
      result = left == null ? right : and(left, right);
    }
    return result;
  }

  private Map<String, T> get(boolean pos) {
    return pos ? this.pos : this.neg;
  }

  private final boolean hasErrors(ASTNode node) {
    return Sequence.fromIterable(ErrorAnalyzer.getParseErrors(node)).isNotEmpty();
  }

  private void pushQuotedValueState(ValueParser.ValueASTNode value) {
    // True exactly when the value node has a quotedValue child.
    context.setQuotedValue(Sequence.fromIterable(ASTNode.getChildren(value, "quotedValue")).isNotEmpty());
  }

  private void popQuotedValueState() {
    context.setQuotedValue(false);
  }

  protected abstract T hasField(BaseField field);

  /**
   * Result for one value of a field; pos selects a positive or a negated match.
   */
  protected abstract T getValue(BaseField field, IFieldValue value, boolean pos);

  /**
   * Result for a range between two values of one field, called once for every left/right pair.
   */
  protected abstract T getRangeValue(BaseField field, IFieldValue left, IFieldValue right, boolean pos);

  @NotNull
  protected abstract T filterText(boolean pos, String query);

  protected abstract T and(@NotNull T left, @NotNull T right);

  protected abstract T or(@NotNull T left, @NotNull T right);

  @NotNull
  protected abstract T empty();

  @NotNull
  protected abstract T merge();

  private static void assertMaxHandledValues(int handledValues, ASTNode node) {
    // The pre-increment compares count + 1 with the limit: 199 gives 200, which passes, while 200
    // gives 201 and throws. The exception aborts the whole filter() call and puts the rendered
    // node into the localized message.
    if (++handledValues > MAX_VALUES_HANDLED) {
      final StringBuilder builder = new StringBuilder("");
      RenderingUtil.printItem(node, builder);
      throw new HeavyRequestException(new LocalizationObject("SearchRequestExecutor.Search_request_was_not_processed_because_its_part_{0}_might_cause_significant_system_slow-down_please_refine_the_query", new Object[]{builder.toString()}));
    }
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    // Two nulls count as equal; a null left side with a non-null right side does not.
    return a != null ? a.equals(b) : a == b;
  }
}
