/*
 * Holds a query string and the AST attached later through `setAST`, and answers questions about
 * that query. `getIssues` and `matchesIssue` run search executors over the AST, while the
 * analyzers extract searched values, text terms, parse errors and complexity. A
 * HeavyRequestException is absorbed in every case: it becomes an empty issue sequence, a false
 * match, or a single parse error. `setAST` must run before any query method, because the AST stays
 * null until then.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the input query and its generated AST.
 * Call jetbrains.charisma.smartui.parser.search.Parser.parse() to get it
 */
public class ParseResult {
  private String inputQuery;
  /**
   * Null until `setAST`; `Parser` sets it right after parsing.
   */
  private ASTNode ast;

  public ParseResult(String inputQuery) {
    this.inputQuery = inputQuery;
  }

  public String getInputQuery() {
    return inputQuery;
  }

  public Iterable<Entity> getIssues(@NotNull Context context, @NotNull Entity me) {
    if (context == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "context", "jetbrains/charisma/smartui/parser/search/ParseResult", "getIssues"));
    }
    if (me == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "me", "jetbrains/charisma/smartui/parser/search/ParseResult", "getIssues"));
    }
    Iterable<Entity> issues;
    try {
      // The executor's generic result is cast to the issue sequence.
      issues = ((Iterable<Entity>) (new IssuesSearchRequestExecutor()).filter(getAST(), context, me));
    } catch (HeavyRequestException e) {
      // A heavy request yields an empty "Issue" sequence, not an exception.
      issues = QueryOperations.<Entity>empty("Issue");
    }
    return issues;
  }

  public boolean matchesIssue(Entity issue, Context context, Entity me) {
    boolean result;
    try {
      result = ((Boolean) (new MatchesSearchRequestExecutor(issue).filter(getAST(), context, me)));
    } catch (HeavyRequestException e) {
      // A heavy request counts as no match.
      result = false;
    }
    return result;
  }

  public void collectSearchedValues(BaseField field, Set<IFieldValue> searchedValues) {
    SearchedValuesAnalyzer.collectSearchedValues(ast, field, searchedValues);
  }

  public Iterable<String> getTextSearch(@Nullable BaseField field) {
    return TextSearchAnalyzer.getTextSearch(ast, field);
  }

  public Iterable<ParseError> getParseErrors(Context context, Entity me) {
    Iterable<ParseError> parseErrors = ErrorAnalyzer.getParseErrors(ast);
    // When there are no syntax errors, the full search is actually executed and its result
    // discarded, purely to detect a heavy request. The exception's message then becomes the only
    // reported error.
    if (Sequence.fromIterable(parseErrors).isEmpty()) {
      try {
        (new IssuesSearchRequestExecutor()).filter(getAST(), context, me);
      } catch (HeavyRequestException e) {
        parseErrors = Sequence.<ParseError>singleton(new ParseError(e.getMessage()));
      }
    }
    return parseErrors;
  }

  public boolean isComplexRequest() {
    return ComplexityAnalyzer.isComplexRequest(ast);
  }

  public ASTNode getAST() {
    return ast;
  }

  public void setAST(ASTNode searchRequestAST) {
    this.ast = searchRequestAST;
  }
}
