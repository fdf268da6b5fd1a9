/*
 * Represents the root of a parsed issue search query: its children alternate between request terms
 * at even indexes and separators at odd indexes, and build joins them back into query text with
 * single spaces. Issue lookup unions the issues of every term, and an issue matches if any term
 * matches it, so terms act as alternatives; both give nothing when the tree contains parse errors.
 * Completion walks the children to find the term or separator under the cursor and delegates to
 * it. Sort settings are read from this tree or, if it has none, from saved queries it positively
 * references, which are parsed recursively with a shared set of visited queries; setSortProperties
 * rewrites the tree to hold a single sort node. Overloads without a keyword bundle fetch the
 * "keyWordBundle" bean from ServiceLocator.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.filter.OrIssueFilter;
import jetbrains.charisma.smartui.filter.PairIssueFilter;
import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectContextual;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class SearchRequestNode extends BranchNode implements ParseResult {
    /**
     * Raw text the tree was parsed from; getParseErrors hands it to each error node so error
     * positions refer to it. convert sets it to an empty string.
     */
    private String inputQuery;

    public String getInputQuery() {
        return inputQuery;
    }

    public SearchRequestNode(String inputQuery) {
        this.inputQuery = inputQuery;
    }

    /**
     * Regenerates query text from the tree through append, so the result reflects any edits made
     * by conjunct or setSortProperties.
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        append(sb);
        return sb.toString();
    }

    /**
     * Unions term results left to right. A null term result is skipped, and if the first term
     * returns null the next non-null one becomes the start. With errors, no terms or only null
     * results, an empty iterable typed "Issue" is returned, so callers never get null.
     */
    public Iterable<Entity> getIssues(@NotNull Context ctx, @NotNull Entity me) {
        if (hasErrors())
            return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
        Iterable<Entity> result = null;
        for (RequestTermNode rt : this.getChildren(RequestTermNode.class)) {
            Iterable<Entity> term = rt.getIssues(ctx, me);
            if (result == null)
                result = term;
            else if (term != null)
                result = QueryOperations.union(result, term);
        }
        if (result == null)
            result = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
        return result;
    }

    /**
     * Mirrors getIssues: true as soon as one term matches; false with no terms or when the tree
     * has errors.
     */
    public boolean matchesIssue(final Entity issue, final Context ctx, final Entity me) {
        if (hasErrors())
            return false;
        return Sequence.fromIterable(this.getChildren(RequestTermNode.class)).any(new IWhereFilter<RequestTermNode>() {
            public boolean accept(RequestTermNode rt) {
                return rt.matchesIssue(issue, ctx, me);
            }
        });
    }

    public Iterable<SuggestItem> suggest(int position, Context ctx, int maxSize) {
        return suggest(position, ctx, maxSize, (KeyWordBundle) ServiceLocator.getBean("keyWordBundle"));
    }

    /**
     * Lazily collects the matching project of every filter field that is ProjectContextual and has
     * a non-null project; the same project can appear more than once.
     */
    public Iterable<Entity> getProjects() {
        return Sequence.fromIterable(this.getDescendants(FilterValueNode.class)).translate(new ITranslator2<FilterValueNode, IFilterField>() {
            public Iterable<IFilterField> translate(FilterValueNode it) {
                return it.getFilterFields(false);
            }
        }).where(new IWhereFilter<IFilterField>() {
            public boolean accept(IFilterField it) {
                return it instanceof ProjectContextual && !(EntityOperations.equals(((ProjectContextual) it).getMatchingProject(), null));
            }
        }).select(new ISelector<IFilterField, Entity>() {
            public Entity select(IFilterField it) {
                return ((ProjectContextual) it).getMatchingProject();
            }
        });
    }

    /**
     * The search index starts at the last child, so a cursor past every child completes the last
     * term; with no children it is -1 and an empty result is returned.
     */
    public Iterable<SuggestItem> suggest(int position, Context ctx, int maxSize, KeyWordBundle filterItems) {

        // we need to detect if we are completing now or completed previously
        int completeTermIndex = (ListSequence.fromList(children).count()) - 1;
        for (int i = 0; i < ListSequence.fromList(children).count(); i++) {
            ParseNode term = ListSequence.fromList(children).getElement(i);
            // Relies on strict alternation: term, separator, term, and so on.
            boolean isTermNode = (i % 2) == 0;
            // Example: for [term0, or, term2] with the cursor inside term2, indexes 0 and 1 report
            // AFTER and index 2 selects term2. Any relation not handled by the first three
            // branches picks the term itself, or the term before a separator.
            PositionRelation relation = term.getPositionRelation(position);
            if (relation == PositionRelation.LEFT && !(isTermNode)) {
                // position is before the punctuation, so a new filter is completed
                return SuggestItemProvider.newCategorizedFilter(position, ctx, maxSize, filterItems, false, true);
            } else if ((relation == PositionRelation.INSIDE || relation == PositionRelation.RIGHT) && !(isTermNode)) {
                PunctuationNode punct = ((PunctuationNode) term);
                return SuggestItemProvider.completeAny(position, ctx, maxSize, filterItems, punct, punct);
            } else if (relation == PositionRelation.AFTER) {
                // let's continue search
            } else {
                // it should be term
                completeTermIndex = (isTermNode ? i : i - 1);
                break;
            }
        }

        if (completeTermIndex >= 0) {
            RequestTermNode ft = ((RequestTermNode) ListSequence.fromList(children).getElement(completeTermIndex));
            return ft.suggest(position, ctx, maxSize, filterItems);
        }

        return Sequence.fromIterable(Collections.<SuggestItem>emptyList());
    }

    protected boolean isClosed() {
        return false;
    }

    public void conjunct(BaseField filterGroup, Iterable<IFilterField> filters) {
        conjunct(filterGroup, filters, (KeyWordBundle) ServiceLocator.getBean("keyWordBundle"));
    }

    /**
     * Adds the filters to each term. A term that rejects them is removed together with the
     * separator that follows it, if there is one. The index then steps back by two so the element
     * that shifted into place is visited next. Example: [t0, or, t1] with t0 rejecting becomes
     * [t1], and i goes -2 then 0, so t1 is still processed.
     */
    public void conjunct(BaseField filterGroup, Iterable<IFilterField> filters, KeyWordBundle filterItems) {
        for (int i = 0; i < ListSequence.fromList(children).count(); i += 2) {
            RequestTermNode requestTermNode = (RequestTermNode) ListSequence.fromList(children).getElement(i);
            boolean valueInserted = requestTermNode.conjunct(filterGroup, filters, filterItems);
            if (!(valueInserted)) {
                // value wasn't inserted, that means, that we have to remove it 
                if (i + 1 < ListSequence.fromList(children).count()) {
                    // The separator is detached before the term so that index i still points at
                    // the term when it is detached.
                    ListSequence.fromList(children).getElement(i + 1).detach();
                }
                ListSequence.fromList(children).getElement(i).detach();
                i -= 2;
            }
        }
    }

    /**
     * True if sort fields come from this tree or from any saved query it references, found the
     * same way as in getSortProperties.
     */
    public boolean hasExplicitSort() {
        return Sequence.fromIterable(getSortFieldsRecursive(SetSequence.fromSet(new HashSet<Entity>()))).isNotEmpty();
    }

    /**
     * Each pair holds the field category and its direction, which is null when none was written.
     * When no sort field is found the default is a single pair of UPDATED with a null direction.
     */
    public Iterable<Tuples._2<BaseField, Boolean>> getSortProperties() {
        Iterable<SortFieldNode> sortFields = getSortFieldsRecursive(SetSequence.fromSet(new HashSet<Entity>()));
        return (Sequence.fromIterable(sortFields).isNotEmpty() ? Sequence.fromIterable(sortFields).select(new ISelector<SortFieldNode, Tuples._2<BaseField, Boolean>>() {
            public Tuples._2<BaseField, Boolean> select(SortFieldNode sf) {
                return MultiTuple.<BaseField,Boolean>from(sf.getFilterCreator().getCategory(), sf.getDirection());
            }
        }).toListSequence() : Sequence.<Tuples._2<BaseField, Boolean>>singleton(MultiTuple.<BaseField,Boolean>from(PredefinedField.UPDATED, null)));
    }

    /**
     * Uses this tree's own sort fields if there are any. Only when there are none does it look at
     * saved queries named by positive saved-query filters, parsing each query's text with a fresh
     * Context, and returns the first non-empty result. The processed set is shared down the
     * recursion, so each saved query is parsed at most once and reference loops end.
     */
    private Iterable<SortFieldNode> getSortFieldsRecursive(Set<Entity> processed) {
        Iterable<SortFieldNode> sortFieldNodes = getDescendants(SortFieldNode.class);
        if (Sequence.fromIterable(sortFieldNodes).isEmpty()) {
            Iterable<Entity> savedQueries = Sequence.fromIterable(getDescendants(FilterValueNode.class)).where(new IWhereFilter<FilterValueNode>() {
                public boolean accept(FilterValueNode it) {
                    return it.isPositive() && it.getFilterGroup() == PredefinedField.SAVED_QUERY;
                }
            }).translate(new ITranslator2<FilterValueNode, IFilterField>() {
                public Iterable<IFilterField> translate(FilterValueNode it) {
                    return it.getFilterFields(false);
                }
            }).select(new ISelector<IFilterField, Entity>() {
                public Entity select(IFilterField it) {
                    return (Entity) DnqUtils.cast(it.getFilterValue(), "SavedQuery");
                }
            });

            for (Entity savedQueryWrapper : Sequence.fromIterable(savedQueries)) {
                if (!(QueryOperations.contains(processed, savedQueryWrapper))) {
                    Context ctx = new Context();
                    ParseResult p = IssueSearchRequest.getInstance(true).parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQueryWrapper, "SavedQuery")).getQuery(savedQueryWrapper), ctx);
                    if (p instanceof SearchRequestNode) {
                        final SearchRequestNode parse = (SearchRequestNode) p;
                        // Marks the query before recursing, so a saved query that refers back to
                        // this one is skipped rather than parsed again.
                        SetSequence.fromSet(processed).addElement(savedQueryWrapper);
                        sortFieldNodes = parse.getSortFieldsRecursive(processed);
                        if (Sequence.fromIterable(sortFieldNodes).isNotEmpty()) {
                            // The first referenced saved query that yields sort fields wins; the
                            // rest are not parsed.
                            break;
                        }
                    }
                }
            }
        }
        return sortFieldNodes;
    }

    public void setSortProperties(Iterable<Tuples._2<BaseField, Boolean>> sortProperties) {
        setSortProperties(sortProperties, (KeyWordBundle) ServiceLocator.getBean("keyWordBundle"));
    }

    /**
     * An empty property list removes every sort node. Otherwise the last existing sort node is
     * reused and the others are detached, or, if there is none, a new one is added to the last
     * child, which is cast to RequestTermNode. Each property then becomes a field node in the
     * given order.
     */
    public void setSortProperties(Iterable<Tuples._2<BaseField, Boolean>> sortProperties, KeyWordBundle filterItems) {
        List<SortNode> sortNodes = Sequence.fromIterable(getDescendants(SortNode.class)).toListSequence();

        if (Sequence.fromIterable(sortProperties).isEmpty()) {
            // remove sort node
            ListSequence.fromList(sortNodes).visitAll(new IVisitor<SortNode>() {
                public void visit(SortNode sn) {
                    sn.detach();
                }
            });
        } else {
            SortNode sortNode;
            if (ListSequence.fromList(sortNodes).isEmpty()) {
                sortNode = SortNode.createSortNode(filterItems);
                ((RequestTermNode) ListSequence.fromList(children).last()).addChild(sortNode);
            } else {
                sortNode = ListSequence.fromList(sortNodes).last();
                // remove all sort nodes except the last one
                ListSequence.fromList(sortNodes).take(ListSequence.fromList(sortNodes).count() - 1).visitAll(new IVisitor<SortNode>() {
                    public void visit(SortNode sn) {
                        sn.detach();
                    }
                });
                // cleaning sort node
                ListSequence.fromList(sortNode.children).skip(1).toListSequence().visitAll(new IVisitor<ParseNode>() {
                    public void visit(ParseNode ch) {
                        ch.detach();
                    }
                });
            }
            // adding sort field nodes
            for (Tuples._2<BaseField, Boolean> p : Sequence.fromIterable(sortProperties)) {
                SortFieldNode sfn = SortFieldNode.createSortFieldNode(p._0(), p._1(), filterItems);
                // createSortFieldNode returns null for a category with no sort alias, and such
                // entries are dropped.
                if (sfn != null) {
                    sortNode.addChild(sfn);
                }
            }
        }
    }

    /**
     * Adds to the caller's set the filter fields of every value node whose group is the same
     * object as filterGroup; the set removes duplicates.
     */
    public void collectSearchedValues(final BaseField filterGroup, final Set<IFilterField> res) {
        Sequence.fromIterable(getDescendants(FilterValueNode.class)).where(new IWhereFilter<FilterValueNode>() {
            public boolean accept(FilterValueNode it) {
                return it.getFilterGroup() == filterGroup;
            }
        }).visitAll(new IVisitor<FilterValueNode>() {
            public void visit(FilterValueNode it) {
                SetSequence.fromSet(res).addSequence(Sequence.fromIterable(it.getFilterFields(false)));
            }
        });
    }

    /**
     * Flattens the query words of every text search node in tree order.
     */
    public Iterable<String> getTextSearch() {
        return Sequence.fromIterable(getDescendants(TextSearchNode.class)).translate(new ITranslator2<TextSearchNode, String>() {
            public Iterable<String> translate(TextSearchNode it) {
                return it.getQueryWords();
            }
        });
    }

    /**
     * Lazily yields one ParseError for each error value node in the tree.
     */
    public Iterable<ParseError> getParseErrors() {
        return Sequence.fromIterable(getDescendants(ErrorValueNode.class)).select(new ISelector<ErrorValueNode, ParseError>() {
            public ParseError select(ErrorValueNode it) {
                return it.getParseError(inputQuery);
            }
        });
    }

    protected void append(StringBuilder sb) {
        join(sb, children, " ");
    }

    protected String toStringAppendName() {
        return "req";
    }

    /**
     * True if any filter field anywhere in the tree is user dependent; isExpired below applies the
     * same walk to expiry.
     */
    public boolean isUserDependant() {
        return Sequence.fromIterable(this.getDescendants(FilterValueNode.class)).translate(new ITranslator2<FilterValueNode, IFilterField>() {
            public Iterable<IFilterField> translate(FilterValueNode it) {
                return it.getFilterFields(false);
            }
        }).any(new IWhereFilter<IFilterField>() {
            public boolean accept(IFilterField it) {
                return it.isUserDependant();
            }
        });
    }

    public boolean isExpired() {
        return Sequence.fromIterable(this.getDescendants(FilterValueNode.class)).translate(new ITranslator2<FilterValueNode, IFilterField>() {
            public Iterable<IFilterField> translate(FilterValueNode it) {
                return it.getFilterFields(false);
            }
        }).any(new IWhereFilter<IFilterField>() {
            public boolean accept(IFilterField it) {
                return it.isExpired();
            }
        });
    }

    /**
     * Builds a tree from a filter object instead of text, so inputQuery is empty. Each operand of
     * the OR filter becomes a term, and sort categories become one trailing sort node whose fields
     * have no direction.
     */
    public static SearchRequestNode convert(SortIssueFilter sortIssueFilter, KeyWordBundle kws) {
        SearchRequestNode searchRequestNode = new SearchRequestNode("");
        OrIssueFilter orIssueFilter = sortIssueFilter.getOperand();
        // Places a synthetic "or" only between terms: three operands give term, or, term, or,
        // term.
        boolean first = true;
        for (PairIssueFilter operand : ListSequence.fromList(orIssueFilter.getOperands())) {
            if (first) {
                first = false;
            } else {
                SyntheticNode orNode = new SyntheticNode();
                orNode.setText("or");
                searchRequestNode.addChild(orNode);
            }
            RequestTermNode requestTermNode = RequestTermNode.convert(operand, kws);
            searchRequestNode.addChild(requestTermNode);
        }
        Iterable<BaseField> sortCategories = sortIssueFilter.getSortCategories();
        if (Sequence.fromIterable(sortCategories).isNotEmpty()) {
            SortNode sortNode = SortNode.createSortNode(kws);
            for (BaseField category : Sequence.fromIterable(sortCategories)) {
                SortFieldNode sortFieldNode = SortFieldNode.createSortFieldNode(category, null, kws);
                sortNode.addChild(sortFieldNode);
            }
            searchRequestNode.addChild(sortNode);
        }
        return searchRequestNode;
    }
}
