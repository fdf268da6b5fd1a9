/*
 * Turns query text into a ParseResult, a capped list of suggestions, or style ranges. Each entry
 * point first records the folders into the caller's Context and treats a null query as "". It then
 * builds an AND of permission and context predicates and, inside `keyWordBundle.read`, runs a
 * SearchRequestParser over the prefix-tree data. The context's current activity is switched for
 * the parse and then restored. `setKeyWordBundle` must be called before any other method, since
 * each one dereferences the bundle.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

import org.jetbrains.annotations.Nullable;

public class Parser {
  public static final String KEYWORD_CLASS = "keyword";
  public static final String FIELD_CLASS = "field";
  public static final String STRING_CLASS = "string";
  public static final String ERROR_CLASS = "error";

  /**
   * Null until `setKeyWordBundle`; supplies the prefix-tree data to every parse.
   */
  private PrefixTrees keyWordBundle;

  public Parser() {

  }

  public void setKeyWordBundle(PrefixTrees keyWordBundle) {
    this.keyWordBundle = keyWordBundle;
  }


  public ParseResult parse(Iterable<Entity> folders, String query, final Context context) {
    // The holder lets the anonymous function read the query after null has been replaced by "",
    // because a reassigned local could not be captured.
    final Wrappers._T<String> queryRef = new Wrappers._T<String>(query);
    // Changes the caller's context, and the change persists after this method returns.
    context.setContextFolder(folders);
    if (queryRef.value == null) {
      queryRef.value = "";
    }
    // Terms must satisfy the context match, read permission and primary-creator predicates;
    // `suggest` uses only the first two.
    final IPredicate predicate = new AndPredicate(
      new MatchContextPredicate(context),
      CanReadIssuePredicate.get(),
      PrimaryCreatorPredicate.get()
    );
     final ParseResult node = keyWordBundle.read(new _FunctionTypes._return_P1_E0<ParseResult, PrefixTrees.Data>() {
      public ParseResult invoke(PrefixTrees.Data data) {
        // The previous activity is saved so it can be put back once parsing ends.
        Context.Activity oldActivity = context.getCurrentActivity();
        context.setCurrentActivity(Context.Activity.PARSING_QUERY);

        ParseResult node = new ParseResult(queryRef.value);
        // The parser receives the result node before the AST exists, and the AST is attached
        // afterwards.
        SearchRequestParser parser = new SearchRequestParser(data, context, predicate, node);
        ASTNode astNode = parser.parse(queryRef.value);
        node.setAST(astNode);
        context.setCurrentActivity(oldActivity);
        return node;
      }
    });
    return node;
  }


  public Iterable<SuggestItem> suggest(@Nullable Iterable<Entity> folders, String query, final Context context, final int caretPosition, final int limit) {
    final Wrappers._T<String> queryRef = new Wrappers._T<String>(query);
    context.setContextFolder(folders);
    if (queryRef.value == null) {
      queryRef.value = "";
    }
    final IPredicate predicate = new AndPredicate(
      new MatchContextPredicate(context),
      CanReadIssuePredicate.get()
    );
    return keyWordBundle.read(new _FunctionTypes._return_P1_E0<IListSequence<SuggestItem>, PrefixTrees.Data>() {
      public IListSequence<SuggestItem> invoke(PrefixTrees.Data data) {
        Context.Activity oldActivity = context.getCurrentActivity();
        context.setCurrentActivity(Context.Activity.SUGGESTING_QUERY);

        ParseResult node = new ParseResult(queryRef.value);
        SearchRequestParser parser = new SearchRequestParser(data, context, predicate, node);
        ASTNode astNode = parser.parse(queryRef.value);
        node.setAST(astNode);
        // The parser is switched to a fresh ParseResult for the same query before the suggestion
        // pass.
        parser.reuse(new ParseResult(queryRef.value));
        Iterable<SuggestItem> suggestItems = parser.suggest(astNode, queryRef.value, caretPosition);
        context.setCurrentActivity(oldActivity);
        // The list is materialized inside `read`. Example: with limit=10 and 25 suggestions, the
        // first 10 are returned.
        return Sequence.fromIterable(suggestItems).take(limit).toListSequence();
      }
    });
  }

  public Iterable<StyleRange> getStyleRanges(Iterable<Entity> folders, String query, final Context context) {
    final Wrappers._T<String> queryRef = new Wrappers._T<String>(query);
    context.setContextFolder(folders);
    if (queryRef.value == null) {
      queryRef.value = "";
    }
    final IPredicate predicate = new AndPredicate(
      new MatchContextPredicate(context),
      CanReadIssuePredicate.get(), PrimaryCreatorPredicate.get()
    );
    // Only the AST leaves the read block; the ParseResult built here is dropped.
    ASTNode node = keyWordBundle.read(new _FunctionTypes._return_P1_E0<ASTNode, PrefixTrees.Data>() {
      public ASTNode invoke(PrefixTrees.Data data) {
        Context.Activity oldActivity = context.getCurrentActivity();
        context.setCurrentActivity(Context.Activity.PARSING_QUERY);

        ParseResult node = new ParseResult(queryRef.value);
        SearchRequestParser parser = new SearchRequestParser(data, context, predicate, node);
        ASTNode astNode = parser.parse(queryRef.value);
        node.setAST(astNode);

        context.setCurrentActivity(oldActivity);
        return astNode;
      }
    });
    // Style ranges are computed from the AST after the read block returns.
    return node.getStyleRanges();
  }

}
