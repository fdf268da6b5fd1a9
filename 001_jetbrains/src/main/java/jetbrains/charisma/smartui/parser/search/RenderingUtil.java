/*
 * Turns a parsed search request tree back into query text. print takes the request's first "body"
 * child and walks down the tree. Or-expressions join their and-expressions with the localized "or"
 * word, and-expressions join their operands with the localized "and" word, and an operand prints
 * either its term or a nested or-expression in parentheses. A term joins its non-space items with
 * single spaces, and each item is printed according to its type. Values that contain a space or
 * begin with certain characters are wrapped in braces. The locale is passed down unchanged; the
 * overloads without a locale take it from the "localizer" bean.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Locale;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class RenderingUtil {
  public RenderingUtil() {
  }
  public static String print(ASTNode request) {
    if (request == null) {
      // A null request gives null rather than an empty string; the two-argument overload has no
      // such check.
      return null;
    }
    return print(request, ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }
  public static String print(ASTNode request, final Locale locale) {
    StringBuilder b = new StringBuilder();
    // Only the first "body" child is printed.
    printOrExpression((ASTNode) Sequence.fromIterable(ASTNode.getChildren(request, "body")).first(), b, locale);
    return b.toString();
  }
  private static void printOrExpression(ASTNode orExpression, final StringBuilder sb, final Locale locale) {
    // The callbacks ignore the builder join hands them and write to the captured sb, which is the
    // same object. The separators " ", the or-word and " " are appended together, giving for
    // example "a or b".
    join(orExpression.children(SearchRequestParser.AND_EXPRESSION), sb, new _FunctionTypes._void_P2_E0<StringBuilder, ASTNode>() {
      public void invoke(StringBuilder sb_3, ASTNode expr) {
        printAndExpression(expr, sb, locale);
      }
    }, " ", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("parser.punctuation.or", locale), " ");
  }
  private static void printAndExpression(ASTNode andExpression, final StringBuilder sb, final Locale locale) {
    join(andExpression.children(SearchRequestParser.AND_OPERAND), sb, new _FunctionTypes._void_P2_E0<StringBuilder, ASTNode>() {
      public void invoke(StringBuilder sb_3, ASTNode operand) {
        printAndOperand(operand, sb, locale);
      }
    }, " ", ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("parser.punctuation.and", locale), " ");
  }
  private static void printAndOperand(ASTNode operand, StringBuilder sb, final Locale locale) {
    // An operand with a "term" child prints that term; otherwise its "orExpression" child is
    // printed inside parentheses, which preserves the grouping.
    ASTNode term = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(operand, "term")).first();
    if (term != null) {
      printTerm(term, sb, locale);
    } else {
      sb.append("(");
      printOrExpression((ASTNode) Sequence.fromIterable(ASTNode.getChildren(operand, "orExpression")).first(), sb, locale);
      sb.append(")");
    }
  }
  private static void printTerm(ASTNode term, final StringBuilder sb, final Locale locale) {
    // Items that have a "space" child are skipped, so the original spacing is dropped and join
    // puts back exactly one space between the remaining items.
    join(Sequence.fromIterable(ASTNode.getChildren(term, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode item) {
        return Sequence.fromIterable(ASTNode.getChildren(item, "space")).isEmpty();
      }
    }), sb, new _FunctionTypes._void_P2_E0<StringBuilder, ASTNode>() {
      public void invoke(StringBuilder sb_3, ASTNode item) {
        // Each item is a wrapper; its first child holds the node that is actually printed.
        printItem((ASTNode) Sequence.fromIterable(item.children()).first(), sb, locale);
      }
    }, " ");
  }
  private static void printItem(ASTNode item, final StringBuilder sb, final Locale locale) {
    // Dispatch goes by node type in this order; an item whose type matches none of the branches
    // adds nothing.
    if (item.hasType(TextParser.QUOTED_TEXT)) {
      final TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) item;
      sb.append("\"").append(quotedText.queryWord).append("\"");
    } else if (item.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode negativeText = item;
      sb.append("-");
      // A negative text prints "-" followed by its quotedText child, giving -"word".
      printItem((ASTNode) Sequence.fromIterable(ASTNode.getChildren(negativeText, "quotedText")).first(), sb, locale);
    } else if (item.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE)) {
      ASTNode positiveAloneValue = item;
      sb.append("#");
      // The value sits two levels down, as the "value" child of the "value" child, and is printed
      // with brace quoting when needed.
      print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(positiveAloneValue, "value"), "value")).first(), sb, locale);
    } else if (item.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
      ASTNode negativeAloneValue = item;
      sb.append("-");
      print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(negativeAloneValue, "value"), "value")).first(), sb, locale);
    } else if (item.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode categorized = item;
      // Prints the head's alias, a colon and a space, then the sort, has and value lists, each
      // joined with ", ". For alias state and values Open and -Fixed the output is "state: Open,
      // -Fixed". Each join starts fresh, so no separator is added between the three lists.
      sb.append(((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "head")).first()).fieldAlias).append(":").append(" ");
      join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "sortEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "sortEnd"), "tail"))), sb, new _FunctionTypes._void_P2_E0<StringBuilder, PredefinedParser.SortPairASTNode>() {
        public void invoke(StringBuilder sb_3, PredefinedParser.SortPairASTNode pair) {
          print(pair, sb, locale);
        }
      }, ",", " ");
      join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "hasEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "hasEnd"), "tail"))), sb, new _FunctionTypes._void_P2_E0<StringBuilder, PredefinedParser.HasFieldASTNode>() {
        public void invoke(StringBuilder sb_3, PredefinedParser.HasFieldASTNode hasField) {
          print(hasField, sb, locale);
        }
      }, ",", " ");
      join(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "valueEnd"), "tail"))), sb, new _FunctionTypes._void_P2_E0<StringBuilder, CategoryParser.CategoryValueASTNode>() {
        public void invoke(StringBuilder sb_3, CategoryParser.CategoryValueASTNode categoryValue) {
          print(categoryValue, sb, locale);
        }
      }, ",", " ");
    } else if (item.hasType(SearchRequestParser.ISSUE)) {
      SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) item;
      print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(issue, "value")).first(), sb, locale);
    } else if (item.hasType(TextParser.TEXT)) {
      final TextParser.TextASTNode text = (TextParser.TextASTNode) item;
      sb.append(text.queryWord);
    }
  }
  public static void printItem(ASTNode item, StringBuilder sb) {
    printItem(item, sb, ((Localizer) ServiceLocator.getBean("localizer")).getLocale());
  }
  /**
   * For example, Open prints as Open, In Progress prints as {In Progress} and -x prints as {-x}.
   * An empty or null identifier prints nothing, not even braces, because isComplexIdentifier is
   * false for it.
   */
  private static void print(ValueParser.ValueASTNode value, StringBuilder sb, Locale locale) {
    boolean isValueComplex = isComplexIdentifier(value.identifier);
    if (isValueComplex) {
      sb.append("{");
    }
    if (isNotEmpty_1k6y4n_a0c0i(value.identifier)) {
      sb.append(value.identifier);
    }
    if (isValueComplex) {
      sb.append("}");
    }
  }
  private static void print(PredefinedParser.SortPairASTNode pair, StringBuilder sb, Locale locale) {
    print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(pair, "value")).first(), sb, locale);
    // The direction word is printed only when a "d" child exists, and it is localized through the
    // asc or desc message.
    PredefinedParser.SortDirASTNode dir = (PredefinedParser.SortDirASTNode) Sequence.fromIterable(ASTNode.getChildren(pair, "d")).first();
    if (dir != null) {
      sb.append(" ").append((dir.asc ? ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefinedParser.asc", locale) : ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefinedParser.desc", locale)));
    }
  }
  private static void print(PredefinedParser.HasFieldASTNode hasField, StringBuilder sb, Locale locale) {
    // A has field whose pos flag is false gets a leading "-".
    if (!(hasField.pos)) {
      sb.append("-");
    }
    print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(hasField, "value")).first(), sb, locale);
  }
  private static void print(CategoryParser.CategoryValueASTNode categoryValue, StringBuilder sb, Locale locale) {
    if (!(categoryValue.pos)) {
      sb.append("-");
    }
    print((ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categoryValue, "leftValue"), "value")).first(), sb, locale);
    // The right end of a range is found under rangeEnd, then rightValue, then value; when present
    // it prints as, for example, "1 .. 5".
    ValueParser.ValueASTNode rangeRight = (ValueParser.ValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(ASTNode.getChildren(categoryValue, "rangeEnd"), "rightValue"), "value")).first();
    if (rangeRight != null) {
      sb.append(" ").append("..").append(" ");
      print(rangeRight, sb, locale);
    }
  }
  /**
   * position holds the builder length just before the previous element was written, so separators
   * are added only when that element actually wrote text. For elements "a", "" and "b" with ", "
   * the result is "a, b": the empty element writes nothing, so no second separator follows it.
   */
  private static <T> void join(Iterable<T> elements, StringBuilder sb, _FunctionTypes._void_P2_E0<? super StringBuilder, ? super T> appendElement, String... separators) {
    int position = sb.length();
    for (T element : Sequence.fromIterable(elements)) {
      if (position < sb.length() && separators != null) {
        for (String separator : separators) {
          sb.append(separator);
        }
      }
      position = sb.length();
      appendElement.invoke(sb, element);
    }
  }
  /**
   * Empty or null identifiers are not complex. Any identifier containing a space is complex, as is
   * one that begins with - { " , . : or #. So "a-b" is plain, while "-b" is braced.
   */
  public static boolean isComplexIdentifier(String identifier) {
    if (isEmpty_1k6y4n_a0a0n(identifier)) {
      return false;
    }
    if (identifier.indexOf(' ') >= 0) {
      return true;
    }
    char c = identifier.charAt(0);
    return c == '-' || c == '{' || c == '\"' || c == ',' || c == '.' || c == ':' || c == '#';
  }
  /**
   * Null-safe check; null and "" both count as empty.
   */
  public static boolean isNotEmpty_1k6y4n_a0c0i(String str) {
    return str != null && str.length() > 0;
  }
  public static boolean isEmpty_1k6y4n_a0a0n(String str) {
    return str == null || str.length() == 0;
  }
}
