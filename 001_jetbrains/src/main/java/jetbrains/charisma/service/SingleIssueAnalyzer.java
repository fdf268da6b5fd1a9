/*
 * Tells whether a search query names exactly one issue, and returns that issue entity, or null
 * otherwise. It parses the query with the "parser" bean and requires a single term with exactly
 * one non-space item. That item must take one of three forms: a categorized positive "issue" field
 * with one value, a positive alone value with one filter value, or an issue node. In every form
 * the value must be a BaseIssueIdFieldValue, whose getFieldValue supplies the entity.
 */
package jetbrains.charisma.service;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueIdFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ASTUtil;
import jetbrains.charisma.smartui.parser.search.CategoryParser;
import jetbrains.charisma.smartui.parser.search.CategoryType;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.PunctuationParser;
import jetbrains.charisma.smartui.parser.search.SearchRequestParser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class SingleIssueAnalyzer {
  public SingleIssueAnalyzer() {
  }

  /**
   * parse is called with null as its first argument and the caller's context.
   */
  public static Entity getSingleRequestedIssue(Context ctx, String query) {
    ParseResult result = ((Parser) ServiceLocator.getBean("parser")).parse(null, query, ctx);
    // A tail means the query has more than one top-level term.
    if (Sequence.fromIterable(ASTNode.getChildren(result.getAST(), "tail")).isNotEmpty()) {
      return null;
    }
    ASTNode head = ASTUtil.findSingleTerm(result.getAST());
    // exactly one item must consist of something other than spaces
    if (Sequence.fromIterable(ASTNode.getChildren(head, "item")).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        // An item counts as content unless all its children are SPACE nodes. For example, items
        // [space] and [issue] give a count of one.
        return Sequence.fromIterable(it.children(PunctuationParser.SPACE)).count() != Sequence.fromIterable(it.children()).count();
      }
    }).count() != 1) {
      return null;
    }
    ASTNode term = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(head, "item")).first();
    final IFieldValue fieldValue;
    if (Sequence.fromIterable(ASTNode.getChildren(term, "categorized")).isNotEmpty()) {
      ASTNode catTerm = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(term, "categorized")).first();
      // Only SEARCH-type category heads are considered.
      if (((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(catTerm, "head")).first()).type != CategoryType.SEARCH) {
        return null;
      }
      if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(catTerm, "valueEnd"), "tail")).isNotEmpty()) {
        return null;
      }
      CategoryParser.CategoryValueASTNode valueEnd = (CategoryParser.CategoryValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(catTerm, "valueEnd"), "head")).first();
      // Negated values and ranges are rejected here, as in MeUserAnalyzer.
      if (!(valueEnd.pos) || Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(valueEnd, "rangeEnd"), "rightValue")).isNotEmpty()) {
        return null;
      }
      CategoryParser.CategoryFieldASTNode catField = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(valueEnd, "leftValue")).first();
      BaseField field = catField.field;
      // Other fields, such as a project or state category, never identify one issue.
      if (!(PredefinedField.ISSUE.equals(field))) {
        return null;
      }
      if (ListSequence.fromList(catField.fieldValues).count() > 1) {
        return null;
      }
      fieldValue = (IFieldValue) ListSequence.fromList(catField.fieldValues).first();
    } else if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(term, "positiveAlone"), "value")).isNotEmpty()) {
      SearchRequestParser.AloneValueASTNode alone = (SearchRequestParser.AloneValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(term, "positiveAlone"), "value")).first();
      // Several filter values would mean several candidates, so null is returned.
      if (Sequence.fromIterable(alone.filterValues).count() > 1) {
        return null;
      }
      fieldValue = (IFieldValue) Sequence.fromIterable(alone.filterValues).first();
    } else if (Sequence.fromIterable(ASTNode.getChildren(term, "issue")).isNotEmpty()) {
      SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) Sequence.fromIterable(ASTNode.getChildren(term, "issue")).first();
      fieldValue = issue.issueValue;
    } else {
      return null;
    }
    // Any other value kind, such as plain text, yields null.
    if (!(fieldValue instanceof BaseIssueIdFieldValue)) {
      return null;
    } else {
      return ((BaseIssueIdFieldValue) fieldValue).getFieldValue();
    }
  }
}
