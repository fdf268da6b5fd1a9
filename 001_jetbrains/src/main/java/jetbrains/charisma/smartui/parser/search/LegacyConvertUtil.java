/*
 * Rewrites queries written in the legacy syntax into the current search-request syntax, and builds
 * "did you mean" suggestions. Conversion runs the legacy parser to get a SortIssueFilter. Each
 * PairIssueFilter becomes one term, and the terms are joined as OR alternatives. Fields become
 * categorized or alone items, free text becomes a text item, and sort fields are appended; the
 * tree is then printed. For suggestions, a copy of a parsed AST is walked term by term. Each run
 * of text and spaces is converted on its own and replaced by a single text item.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.filter.Filter;
import jetbrains.charisma.smartui.filter.IssueFieldsFilter;
import jetbrains.charisma.smartui.filter.PairIssueFilter;
import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.searchRequest.LegacyParser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.lang.StringUtils;

public class LegacyConvertUtil {

  public static ParseResult getDidYouMean(ParseResult parseResult, Entity folder) {
    String newQuery = getDidYouMean(parseResult.getAST());
    // Returns null when nothing changed; otherwise the suggestion is parsed again against just
    // this folder with a fresh Context.
    return newQuery != null && newQuery.length() > 0 ? ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.singleton(folder), newQuery, new Context()) : null;
  }

  private static String getDidYouMean(ASTNode node) {
    // Works on a copy so the AST held by the caller's ParseResult is left untouched.
    ASTNode suggestSearchRequest = node.copy();
    boolean hasSuggests = false;
    for (ASTNode term : Sequence.fromIterable(ASTUtil.getTerms(suggestSearchRequest))) {
      // The non-short-circuit |= keeps rewriting every term after the first suggestion is found.
      hasSuggests |= populateByDidYouMeanTermItems(term);
    }
    return hasSuggests ? RenderingUtil.print(suggestSearchRequest) : null;
  }

  /**
   * Walks the item children in order. Text appends its word to the open run, and spaces add " "
   * only while a run is open. Any other item closes the run: it is converted and emitted as one
   * text item ahead of that item. Example: "state", space, "open", X gives text("state open"
   * converted), then X. Every old item is deleted and the new list is added back in the same
   * order.
   */
  private static boolean populateByDidYouMeanTermItems(final ASTNode termNode) {
    boolean hasSuggests = false;
    List<ASTNode> newTermItems = ListSequence.fromList(new LinkedList<ASTNode>());
    // The run starts open, so a leading space is captured and a first non-text item flushes an
    // empty run.
    StringBuilder builder = new StringBuilder();
    // Iterates over a snapshot, so deleting each item at the end of the pass does not disturb the
    // loop.
    for (ASTNode oldTermItem : Sequence.fromIterable((Iterable<ASTNode>) ListSequence.fromListWithValues(new ArrayList<ASTNode>(), ASTNode.getChildren(termNode, "item")))) {
      ASTNode firstChild = Sequence.fromIterable(((Iterable<ASTNode>) oldTermItem.children())).first();
      if (firstChild.hasType(TextParser.TEXT)) {
        TextParser.TextASTNode text = (TextParser.TextASTNode) firstChild;
        if (builder == null) {
          builder = new StringBuilder();
        }
        builder.append(text.queryWord);
      } else if (firstChild.hasType(PunctuationParser.SPACE)) {
        ASTNode space = firstChild;
        if (builder != null) {
          builder.append(" ");
        }
      } else {
        ASTNode e = firstChild;
        if (builder != null) {
          String oldQuery = builder.toString();
          String newQuery = didYouMean(oldQuery);
          // The comparison ignores case, so a rewrite that only changes letter case does not count
          // as a suggestion.
          hasSuggests |= (oldQuery.toLowerCase() != null ? !oldQuery.toLowerCase().equals(newQuery.toLowerCase()) : oldQuery.toLowerCase() != newQuery.toLowerCase());
          ListSequence.fromList(newTermItems).addElement(createDidYouMeanTermItem(newQuery));
          builder = null;
        }
        ListSequence.fromList(newTermItems).addElement(oldTermItem);
      }
      ASTNode.delete(oldTermItem);
    }
    // Flushes a run still open when the last item is text or space.
    if (builder != null) {
      String oldQuery = builder.toString();
      String newQuery = didYouMean(oldQuery);
      hasSuggests |= (oldQuery.toLowerCase() != null ? !oldQuery.toLowerCase().equals(newQuery.toLowerCase()) : oldQuery.toLowerCase() != newQuery.toLowerCase());
      ListSequence.fromList(newTermItems).addElement(createDidYouMeanTermItem(newQuery));
    }
    ListSequence.fromList(newTermItems).visitAll(new IVisitor<ASTNode>() {
      public void visit(ASTNode it) {
        ASTNode.addChild(termNode, "item", it);
      }
    });
    return hasSuggests;
  }

  private static String didYouMean(String query) {
    SortIssueFilter filter = ((LegacyParser) ServiceLocator.getBean("legacyParser")).parse(query, new Context());
    // If the legacy parser reports errors, the text is kept as typed.
    if (ListSequence.fromList(filter.getParseErrors()).isNotEmpty()) {
      return query;
    } else {
      String suggest = convert(filter);
      // An empty conversion also leaves the text as typed.
      return suggest != null && suggest.length() > 0 ? suggest : query;
    }
  }

  private static ASTNode createDidYouMeanTermItem(String query) {
    ASTNode result = new ASTNode(SearchRequestParser.TERM_ITEM);
    ((TextParser.TextASTNode) ASTNode.addChild(result, "text", new TextParser.TextASTNode(TextParser.TEXT))).queryWord = query;
    return result;
  }

  /**
   * converts single project legacy query to projects query
   *
   * @param project project context
   */
  public static String convertLegacyQuery(LegacyParser parser, String query, Entity project) {
    // With a project, "#" plus its shortName is put in front so the legacy parser reads the query
    // in that project. With a null project both prefixes are "" and the query is converted as is.
    String additional = (EntityOperations.equals(project, null)) ? "" : "#" + (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    SortIssueFilter sortIssueFilter = parser.parse(additional + query, new Context());
    String projectElement = (EntityOperations.equals(project, null)) ? "" : ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getQuery(project) + " ";
    // Drops as many leading characters of the converted text as the added prefix had, e.g. 4 for
    // shortName ABC, and puts the project's own query and a space in their place.
    return projectElement + StringUtils.substring(convert(sortIssueFilter), additional.length());
  }


  private static String convert(SortIssueFilter filter) {
    ASTNode searchRequest = toSearchRequest(filter.getOperand().getOperands());
    // Sort fields are attached to the request only after the OR expression is built.
    convertSort(filter.getSortCategories(), searchRequest);
    return RenderingUtil.print(searchRequest);
  }

  private static ASTNode toSearchRequest(List<PairIssueFilter> filters) {
    return ASTUtil.toSearchRequestAsOrExpression(ListSequence.fromList(filters).select(new ISelector<PairIssueFilter, ASTNode>() {
      public ASTNode select(PairIssueFilter it) {
        return LegacyConvertUtil.toTerm(it);
      }
    }));
  }


  private static ASTNode toTerm(PairIssueFilter filter) {
    ASTNode term = new ASTNode(SearchRequestParser.TERM);
    // Properties are added before text, so field items come before the text item in each term.
    convertProperties(filter.getIssuePropertiesFilter(), term);
    convertText(filter.getTextSearchFilter(), term);
    return term;
  }

  private static void convertProperties(IssueFieldsFilter property, ASTNode term) {
    for (Filter baseIssueCategoryFilter : Sequence.fromIterable(MapSequence.fromMap(property.getFilters()).values())) {
      BaseField field = baseIssueCategoryFilter.getFilterGroup();
      // A field with at least one filter alias is written in categorized form under that field;
      // any other filter, or one with no field, becomes alone values.
      if (field != null && Sequence.fromIterable(field.getAliases()).any(new IWhereFilter<FieldAlias>() {
        public boolean accept(FieldAlias it) {
          return it.isFilter();
        }
      })) {
        convertCategorized(baseIssueCategoryFilter, term, field);
      } else {
        convertAlone(baseIssueCategoryFilter, term);
      }
    }
  }


  private static void convertCategorized(Filter filter, ASTNode term, BaseField field) {
    ASTUtil.addCategorized(term, field, Sequence.fromIterable(filter.getFilterFields()).select(new ISelector<IFieldValue, String>() {
      public String select(IFieldValue it) {
        // Field values are written by their categorized synonym's name; other values keep their
        // own name.
        IFieldValue filterField = (it instanceof BaseFieldValue ? ((BaseFieldValue) it).getCategorizedSynonym() : it);
        return filterField.getName();
      }
    }));
  }

  private static void convertAlone(Filter filter, ASTNode term) {
    for (IFieldValue filterField : Sequence.fromIterable(filter.getFilterFields())) {
      // Builds the chain item, positiveAlone, alone value, value for each filter value, so each
      // value becomes its own term item.
      SearchRequestParser.AloneValueASTNode aloneValue = (SearchRequestParser.AloneValueASTNode) ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(term, "item", new ASTNode(SearchRequestParser.TERM_ITEM)), "positiveAlone", new ASTNode(SearchRequestParser.POSITIVE_ALONE_VALUE)), "value", new SearchRequestParser.AloneValueASTNode(SearchRequestParser.ALONE_VALUE));
      ((ValueParser.ValueASTNode) ASTNode.addChild(aloneValue, "value", new ValueParser.ValueASTNode(ValueParser.VALUE))).identifier = filterField.getName();
    }
  }

  private static void convertText(TextSearchFilter text, ASTNode term) {
    String query = text.getQuery();
    // Text that is blank after trimming is skipped, but the untrimmed query is the one stored.
    if (query != null && isNotEmpty(((query == null ? null : query.trim())))) {
      TextParser.TextASTNode t = (TextParser.TextASTNode) ASTNode.addChild(ASTNode.addChild(term, "item", new ASTNode(SearchRequestParser.TERM_ITEM)), "text", new TextParser.TextASTNode(TextParser.TEXT));
      t.queryWord = query;
    }
  }

  private static void convertSort(Iterable<BaseField> fields, ASTNode searchRequest) {
    if (Sequence.fromIterable(fields).isNotEmpty()) {
      // One sort node is created, and each field is added to it with a null direction.
      ASTNode sortCategorized = SortPropertiesUtil.createSortCategorized(searchRequest);
      for (BaseField f : fields) {
        SortPropertiesUtil.createSortPair(sortCategorized, f, null);
      }
    }
  }

  public static boolean isNotEmpty(String str) {
    // Only null and "" count as empty; whitespace does not.
    return str != null && str.length() > 0;
  }

}
