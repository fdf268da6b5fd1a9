/*
 * Reads and builds search-request ASTs directly, using the parser's node types and child roles. A
 * request is SEARCH_REQUEST, then a body OR_EXPRESSION whose orHead and orTail AND_EXPRESSIONs
 * hold AND_OPERANDs, each wrapping a term. Terms hold items, which are either plain values or a
 * field alias with values. The builders rely on ASTNode.addChild returning the new child, so each
 * chained call descends one level.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;

public class ASTUtil {

  /**
   * Returns every TERM descendant of the node, or null rather than an empty sequence when the node
   * is null.
   */
  public static Iterable<ASTNode> getTerms(ASTNode node) {
    return (node != null ? node.descendants(new ASTType[]{SearchRequestParser.TERM}) : null);
  }

  /**
   * Starts from the request's first body child, and yields a term only when the whole request
   * reduces to exactly one term.
   */
  public static ASTNode findSingleTerm(ASTNode node) {
    return findSingleTermRecursively(Sequence.fromIterable(ASTNode.getChildren(node, "body")).first());
  }

  /**
   * Returns null as soon as any level has an orTail or an andTail. An operand without a direct
   * term is followed into its nested orExpression. For example, body, orHead, andHead and term
   * returns that term, while an orTail anywhere on the path gives null.
   */
  private static ASTNode findSingleTermRecursively(ASTNode node) {
    if (node == null) {
      return null;
    }
    if (Sequence.fromIterable(ASTNode.getChildren(node, "orTail")).isNotEmpty()) {
      return null;
    }
    ASTNode orHead = Sequence.fromIterable(ASTNode.getChildren(node, "orHead")).first();
    if (Sequence.fromIterable(ASTNode.getChildren(orHead, "andTail")).isNotEmpty()) {
      return null;
    }
    ASTNode operand = Sequence.fromIterable(ASTNode.getChildren(orHead, "andHead")).first();
    ASTNode singleTerm = Sequence.fromIterable(ASTNode.getChildren(operand, "term")).first();
    if (singleTerm != null) {
      return singleTerm;
    }
    return findSingleTermRecursively(Sequence.fromIterable(ASTNode.getChildren(operand, "orExpression")).first());
  }

  /**
   * Wraps one term in the minimal chain of or, and and operand nodes, which is the shape
   * findSingleTerm accepts.
   */
  public static ASTNode toSingleTermSearchRequest(ASTNode node) {
    ASTNode searchRequest = new ASTNode(SearchRequestParser.SEARCH_REQUEST);
    ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(searchRequest, "body", new ASTNode(SearchRequestParser.OR_EXPRESSION)), "orHead", new ASTNode(SearchRequestParser.AND_EXPRESSION)), "andHead", new ASTNode(SearchRequestParser.AND_OPERAND)), "term", node);
    return searchRequest;
  }

  /**
   * The first term goes under orHead and each later term under its own orTail AND_EXPRESSION, so
   * three terms give one orHead and two orTails. With no terms, the body has no orHead.
   */
  public static ASTNode toSearchRequestAsOrExpression(Iterable<ASTNode> terms) {
    ASTNode searchRequest = new ASTNode(SearchRequestParser.SEARCH_REQUEST);
    ASTNode or = ASTNode.addChild(searchRequest, "body", new ASTNode(SearchRequestParser.OR_EXPRESSION));
    for (ASTNode term : Sequence.fromIterable(terms)) {
      if (Sequence.fromIterable(ASTNode.getChildren(or, "orHead")).isEmpty()) {
        ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(or, "orHead", new ASTNode(SearchRequestParser.AND_EXPRESSION)), "andHead", new ASTNode(SearchRequestParser.AND_OPERAND)), "term", term);
      } else {
        ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(or, "orTail", new ASTNode(SearchRequestParser.AND_EXPRESSION)), "andHead", new ASTNode(SearchRequestParser.AND_OPERAND)), "term", term);
      }
    }
    return searchRequest;
  }

  public static Iterable<ASTNode> getTermItems(ASTNode node) {
    return ASTNode.getChildren(ASTUtil.getTerms(node), "item");
  }

  /**
   * Head values come first, then tail values, matching the order in which addValue fills them.
   */
  public static Iterable<CategoryParser.CategoryValueASTNode> getCategoryValues(ASTNode node) {
    return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(node, "valueEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(node, "valueEnd"), "tail")));
  }

  public static CategoryParser.CategoryFieldASTNode getFirstCategoryField(ASTNode node) {
    return (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(node.descendants(new ASTType[]{CategoryParser.CATEGORY_FIELD})).first();
  }

  /**
   * Uses the field's first alias as the category name.
   */
  public static ASTNode addCategorized(ASTNode node, BaseField field, Iterable<String> values) {
    return addCategorized(node, ((FieldAlias) Sequence.fromIterable(field.getAliases()).first()).getAlias(), values);
  }

  /**
   * Appends a plain value as a new item: TERM_ITEM, then POSITIVE_ALONE_VALUE, ALONE_VALUE and a
   * VALUE carrying the text. Returns the POSITIVE_ALONE_VALUE node.
   */
  public static ASTNode addPositiveAlone(ASTNode node, String value) {
    ASTNode positiveAlone = ASTNode.addChild(ASTNode.addChild(node, "item", new ASTNode(SearchRequestParser.TERM_ITEM)), "positiveAlone", new ASTNode(SearchRequestParser.POSITIVE_ALONE_VALUE));
    ValueParser.ValueASTNode val = (ValueParser.ValueASTNode) ASTNode.addChild(ASTNode.addChild(positiveAlone, "value", new SearchRequestParser.AloneValueASTNode(SearchRequestParser.ALONE_VALUE)), "value", new ValueParser.ValueASTNode(ValueParser.VALUE));
    val.identifier = value;
    return positiveAlone;
  }

  public static ASTNode addCategorized(ASTNode node, String field, Iterable<String> values) {
    ASTNode categorized = ASTNode.addChild(ASTNode.addChild(node, "item", new ASTNode(SearchRequestParser.TERM_ITEM)), "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
    SearchRequestParser.CategoryHeadASTNode categoryHead = ((SearchRequestParser.CategoryHeadASTNode) ASTNode.addChild(categorized, "head", new SearchRequestParser.CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD)));
    categoryHead.fieldAlias = field;
    // The valueEnd child must exist before the loop, because addValue places each value under the
    // first valueEnd child.
    ASTNode.addChild(categorized, "valueEnd", new ASTNode(CategoryParser.NAMED_ATTRIBUTE_END));
    for (String value : Sequence.fromIterable(values)) {
      ASTUtil.addValue(categorized, value, null);
    }
    return categorized;
  }

  /**
   * node must already have a valueEnd child. The first value becomes its head and every later one
   * a tail, so a, b, c give head a and tails b and c. A non-null valueEnd also adds a rangeEnd.
   */
  public static CategoryParser.CategoryValueASTNode addValue(ASTNode node, String value, String valueEnd) {
    ASTNode namedAttributeEnd = Sequence.fromIterable(ASTNode.getChildren(node, "valueEnd")).first();
    CategoryParser.CategoryValueASTNode categoryValue;
    if (Sequence.fromIterable(ASTNode.getChildren(namedAttributeEnd, "head")).isEmpty()) {
      categoryValue = (CategoryParser.CategoryValueASTNode) ASTNode.addChild(namedAttributeEnd, "head", new CategoryParser.CategoryValueASTNode(CategoryParser.CATEGORY_VALUE));
    } else {
      categoryValue = (CategoryParser.CategoryValueASTNode) ASTNode.addChild(namedAttributeEnd, "tail", new CategoryParser.CategoryValueASTNode(CategoryParser.CATEGORY_VALUE));
    }
    ASTUtil.setValue(categoryValue, value);
    if (valueEnd != null) {
      ASTUtil.setValueEnd(categoryValue, valueEnd);
    }
    return categoryValue;
  }

  /**
   * Builds a category item whose alias is the first alias of PredefinedField.HAS. The first field
   * name goes under the hasEnd head, and each remaining one under its own tail.
   */
  public static ASTNode addHasFields(ASTNode node, Iterable<String> hasFields) {
    ASTNode categorized = ASTNode.addChild(ASTNode.addChild(node, "item", new ASTNode(SearchRequestParser.TERM_ITEM)), "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
    SearchRequestParser.CategoryHeadASTNode categoryHead = ((SearchRequestParser.CategoryHeadASTNode) ASTNode.addChild(categorized, "head", new SearchRequestParser.CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD)));
    categoryHead.fieldAlias = ((FieldAlias) Sequence.fromIterable(PredefinedField.HAS.getAliases()).first()).getAlias();
    ASTNode hasEnd = ASTNode.addChild(categorized, "hasEnd", new ASTNode(PredefinedParser.HAS_END));
    ASTUtil.addValue(((PredefinedParser.HasFieldASTNode) ASTNode.addChild(hasEnd, "head", new PredefinedParser.HasFieldASTNode(PredefinedParser.HAS_FIELD))), Sequence.fromIterable(hasFields).first());
    for (String hasField : Sequence.fromIterable(hasFields).skip(1)) {
      ASTUtil.addValue(((PredefinedParser.HasFieldASTNode) ASTNode.addChild(hasEnd, "tail", new PredefinedParser.HasFieldASTNode(PredefinedParser.HAS_FIELD))), hasField);
    }
    return categorized;
  }

  /**
   * Stores the field name in a new VALUE child and sets the node's pos flag to true.
   */
  public static ValueParser.ValueASTNode addValue(PredefinedParser.HasFieldASTNode fieldNode, String valueId) {
    ValueParser.ValueASTNode value = (ValueParser.ValueASTNode) ASTNode.addChild(fieldNode, "value", new ValueParser.ValueASTNode(ValueParser.VALUE));
    value.identifier = valueId;
    fieldNode.pos = true;
    return value;
  }

  /**
   * Builds the left side under leftValue and sets pos on the value node.
   */
  private static void setValue(CategoryParser.CategoryValueASTNode valueNode, String value) {
    CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) ASTNode.addChild(valueNode, "leftValue", new CategoryParser.CategoryFieldASTNode(CategoryParser.CATEGORY_FIELD));
    valueNode.pos = true;
    ((ValueParser.ValueASTNode) ASTNode.addChild(categoryField, "value", new ValueParser.ValueASTNode(ValueParser.VALUE))).identifier = value;
  }

  /**
   * Builds the right side under rangeEnd. For example, addValue(node, "1", "5") gives leftValue 1
   * and rightValue 5.
   */
  private static void setValueEnd(CategoryParser.CategoryValueASTNode valueNode, String valueEnd) {
    ASTNode end = ASTNode.addChild(valueNode, "rangeEnd", new ASTNode(CategoryParser.VALUE_END));
    CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) ASTNode.addChild(end, "rightValue", new CategoryParser.CategoryFieldASTNode(CategoryParser.CATEGORY_FIELD));
    ((ValueParser.ValueASTNode) ASTNode.addChild(categoryField, "value", new ValueParser.ValueASTNode(ValueParser.VALUE))).identifier = valueEnd;
  }
}
