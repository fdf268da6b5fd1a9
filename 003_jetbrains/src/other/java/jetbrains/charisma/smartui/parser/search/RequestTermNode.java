/*
 * A search term node turns its child filter nodes into an issue query, tests single issues against
 * the same filters, edits its children to add positive values for one field group, renders itself,
 * offers completions and is built from a stored issue filter. In both getIssues and matchesIssue,
 * child values are gathered per field group into positive and negative buckets. Groups are
 * intersected with each other, negatives are excluded, and text search nodes narrow the outcome
 * last. conjunct and its helpers addNodes and asFields change the child tree in place, attaching
 * new value nodes and detaching replaced ones.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.smartui.filter.BaseIssueCategoryFilter;
import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.filter.PairIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class RequestTermNode extends BranchNode {

    @NotNull
    Iterable<Entity> getIssues(Context context, Entity me) {
        Iterable<Entity> result = null;

        // Buckets keyed by field group; LinkedHashMap keeps first-insertion order, so the project
        // group, when present, is intersected first and the other groups follow in the order they
        // first appear.
        Map<BaseField, Iterable<Entity>> pos = new LinkedHashMap<BaseField, Iterable<Entity>>();
        Map<BaseField, Iterable<Entity>> neg = new LinkedHashMap<BaseField, Iterable<Entity>>();
        // The project restriction is added only when the context has a project, and it seeds the
        // PROJECT bucket before any child node runs.
        if (!EntityOperations.equals(context.getProject(), null)) {
            pos.put(PredefinedField.PROJECT, new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("project", context.getProject())));
        }
        // Each node gets the iterable already collected for its group (null for the first one),
        // and its result replaces that entry, so several values of one group are folded together
        // by the nodes themselves.
        for (AloneValueNode node : getChildren(AloneValueNode.class)) {
            BaseField filterGroup = node.getFilterGroup();
            if (node.isPositive()) {
                pos.put(filterGroup, node.filter(pos.get(filterGroup), context, me));
            } else {
                neg.put(filterGroup, node.filter(neg.get(filterGroup), context, me));
            }
        }
        for (CategorizedFilterNode categorizedFilterNode : getChildren(CategorizedFilterNode.class)) {
            for (PositiveValueNode node : categorizedFilterNode.getChildren(PositiveValueNode.class)) {
                BaseField filterGroup = node.getFilterGroup();
                pos.put(filterGroup, node.filter(pos.get(filterGroup), context, me));
            }
            for (NegativeValueNode node : categorizedFilterNode.getChildren(NegativeValueNode.class)) {
                BaseField filterGroup = node.getFilterGroup();
                neg.put(filterGroup, node.filter(neg.get(filterGroup), context, me));
            }
        }
        // Range nodes are handled in a second pass over the categorized nodes, so they receive
        // whatever the positive and negative values of their group have already built up.
        for (CategorizedFilterNode categorizedFilterNode : getChildren(CategorizedFilterNode.class)) {
            for (RangeValueNode node : categorizedFilterNode.getChildren(RangeValueNode.class)) {
                BaseField filterGroup = node.getFilterGroup();
                if (node.isPositive()) {
                    pos.put(filterGroup, node.filter(pos.get(filterGroup), context, me));
                } else {
                    neg.put(filterGroup, node.filter(neg.get(filterGroup), context, me));
                }
            }
        }
        // Issue id nodes are always filed as positive.
        for (IssueIdNode issueId : getChildren(IssueIdNode.class)) {
            BaseField filterGroup = issueId.getFilterGroup();
            pos.put(filterGroup, issueId.filter(pos.get(filterGroup), context, me));
        }
        // Groups are intersected: with project P and a State group holding Open, the result is
        // intersect(issues of P, open issues).
        for (Iterable<Entity> p : pos.values()) {
            if (result == null) {
                result = p;
            } else {
                result = QueryOperations.intersect(result, p);
            }
        }
        // Negative groups are subtracted one by one; when no positive group exists, subtraction
        // starts from all issues, so a term holding only a negated State value yields all issues
        // minus those with that state.
        for (Iterable<Entity> n : neg.values()) {
            if (result == null) {
                result = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
            }
            result = QueryOperations.exclude(result, n);
        }

        // getDescendants also reaches nested text search nodes; each one filters the current
        // result, which is still null here if neither bucket had entries.
        for (TextSearchNode textSearchNode : getDescendants(TextSearchNode.class)) {
            result = textSearchNode.filter(result);
        }

        // A term with no restrictions at all matches every issue.
        return result == null ? new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll()) : result;
    }

    /**
     * Per-group booleans are written by each value node's matches call into the positive or
     * negative map, mirroring the buckets of getIssues.
     */
    boolean matchesIssue(Entity issue, Context context, Entity me) {
        boolean result = true;
        Map<BaseField, Boolean> pos = new LinkedHashMap<BaseField, Boolean>();
        Map<BaseField, Boolean> neg = new LinkedHashMap<BaseField, Boolean>();
        if (!EntityOperations.equals(context.getProject(), null)) {
            pos.put(PredefinedField.PROJECT, EntityOperations.equals(context.getProject(), AssociationSemantics.getToOne(issue, "project")));
        }
        for (FilterValueNode filterValueNode : getDescendants(FilterValueNode.class)) {
            if (filterValueNode.isPositive()) {
                filterValueNode.matches(pos, issue, context, me);
            } else {
                filterValueNode.matches(neg, issue, context, me);
            }
        }
        // A group passes when it has no positive entry or its entry is true, and it has no true
        // negative entry; with positive {State: true} and negative {Priority: true} the result is
        // false.
        for (BaseField filterGroup : SetSequence.fromSet(pos.keySet()).union(SetSequence.fromSet(neg.keySet()))) {
            boolean p = !pos.containsKey(filterGroup) || pos.get(filterGroup);
            boolean n = neg.containsKey(filterGroup) && neg.get(filterGroup);
            result = result && p && !n;
        }

        // Text search is checked by running it on a one-element set holding the issue; a non-empty
        // outcome counts as a match.
        for (TextSearchNode textSearchNode : getDescendants(TextSearchNode.class)) {
            result = result && !QueryOperations.isEmpty(textSearchNode.filter(QueryOperations.singleton(issue)));
        }

        return result;
    }

    /**
     * Adds filterFields as positive values of filterGroup, narrowing what the term matches;
     * returns false when the narrowed term could match nothing, otherwise edits the children and
     * returns true.
     */
    boolean conjunct(final BaseField filterGroup, Iterable<IFilterField> /*readonly*/ filterFields, KeyWordBundle keyWordBundle) {
        final Iterable<FilterValueNode> pos = Sequence.fromIterable(getDescendants(FilterValueNode.class)).where(new IWhereFilter<FilterValueNode>() {

            public boolean accept(FilterValueNode it) {
                return it.getFilterGroup() == filterGroup && it.isPositive();
            }
        }).toListSequence();
        final Iterable<FilterValueNode> neg = Sequence.fromIterable(getDescendants(FilterValueNode.class)).where(new IWhereFilter<FilterValueNode>() {

            public boolean accept(FilterValueNode it) {
                return it.getFilterGroup() == filterGroup && !it.isPositive();
            }
        }).toListSequence();
        // With no existing value for the group, the new values go into a fresh categorized node.
        if (Sequence.fromIterable(pos).isEmpty() && Sequence.fromIterable(neg).isEmpty()) {
            addNodes(filterGroup, null, filterFields, keyWordBundle);
            return true;
        }

        // When isFilterConjuncted is false for the group, the new values replace the group's
        // existing selection instead of being added next to it.
        if (!(FilterValueNode.isFilterConjuncted(filterGroup))) {
            // Only negated values exist: the new values minus the negated ones are added beside
            // the negative nodes; if nothing is left, the term is unchanged and false is returned.
            if (Sequence.fromIterable(pos).isEmpty()) {
                Iterable<IFilterField> addValues = Sequence.fromIterable(filterFields).subtract(Sequence.fromIterable(asFields(neg)));
                if (Sequence.fromIterable(addValues).isEmpty()) {
                    return false;
                } else {
                    addNodes(filterGroup, neg, addValues, keyWordBundle);
                }
            } else {
                // Kept values are existing positives that are also among the new ones, minus
                // negated values; e.g. positives {A, B}, new {B, C}, no negatives gives keep {B}.
                Iterable<IFilterField> keepValues = SetSequence.fromSetWithValues(new HashSet<IFilterField>(), Sequence.fromIterable(asFields(pos)).intersect(Sequence.fromIterable(filterFields)).subtract(Sequence.fromIterable(asFields(neg))));
                if (Sequence.fromIterable(keepValues).isEmpty()) {
                    return false;
                } else {
                    // Only kept values not already carried by a positive node are added; in the
                    // {B} example nothing is added and the node for A is detached below.
                    Iterable<IFilterField> addValues = Sequence.fromIterable(keepValues).subtract(Sequence.fromIterable(pos).translate(new ITranslator2<FilterValueNode, IFilterField>() {

                        public Iterable<IFilterField> translate(FilterValueNode it) {
                            return it.getFilterFields(false);
                        }
                    }));
                    addNodes(filterGroup, pos, addValues, keyWordBundle);
                    final Iterable<IFilterField> keepValuesDonotModifyInsideVisit = keepValues;
                    // positive nodes sharing no value with the kept ones are dropped
                    Sequence.fromIterable(pos).where(new IWhereFilter<FilterValueNode>() {

                        public boolean accept(FilterValueNode it) {
                            return Sequence.fromIterable(keepValuesDonotModifyInsideVisit).intersect(Sequence.fromIterable(it.getFilterFields(false))).isEmpty();
                        }

                    }).visitAll(new IVisitor<FilterValueNode>() {

                        public void visit(FilterValueNode it) {
                            it.detach();
                        }
                    });
                }
            }
            // In this branch every negative node of the group is removed once the positives have
            // been reconciled.
            Sequence.fromIterable(neg).visitAll(new IVisitor<FilterValueNode>() {

                public void visit(FilterValueNode it) {
                    it.detach();
                }
            });
            return true;
        } else {
            // When isFilterConjuncted is true, the new values are added beside the existing
            // positives and negative nodes stay in place.
            Iterable<IFilterField> posFields = asFields(pos);
            // fails when the new and existing positive values cover every negated value
            if (Sequence.fromIterable(neg).isNotEmpty()) {
                // Negated values that are neither new nor already positive must remain; e.g.
                // negatives {X}, new {X} leaves none and the call fails.
                Iterable<IFilterField> keepNegValues = Sequence.fromIterable(asFields(neg)).subtract(Sequence.fromIterable(filterFields)).subtract(Sequence.fromIterable(posFields));
                if (Sequence.fromIterable(keepNegValues).isEmpty()) {
                    return false;
                }
            }
            // Values already held by a positive node are skipped so no duplicate value node is
            // created.
            addNodes(filterGroup, pos, Sequence.fromIterable(filterFields).subtract(Sequence.fromIterable(posFields)), keyWordBundle);
            return true;
        }
    }

    /**
     * Attaches one new positive value node per value, placing them in the categorized node that is
     * parent to the last existing node having such a parent, or in a new categorized node appended
     * to this term when existingNodes is null or none qualify.
     */
    private void addNodes(final BaseField filterGroup, Iterable<FilterValueNode> /*readonly*/ existingNodes, Iterable<IFilterField> newValues, KeyWordBundle keyWordBundle) {
        // A holder object lets the anonymous visitor below read the node chosen or created here.
        final Wrappers._T<CategorizedFilterNode> categorizedFilterNode = new Wrappers._T<CategorizedFilterNode>(null);
        if (existingNodes != null) {
            categorizedFilterNode.value = Sequence.fromIterable(existingNodes).where(new IWhereFilter<FilterValueNode>() {

                public boolean accept(FilterValueNode it) {
                    return it.getParent() instanceof CategorizedFilterNode;
                }
            }).select(new ISelector<FilterValueNode, CategorizedFilterNode>() {

                public CategorizedFilterNode select(FilterValueNode it) {
                    return ((CategorizedFilterNode) it.getParent());
                }
            }).last();
        }
        if (categorizedFilterNode.value == null) {
            categorizedFilterNode.value = CategorizedFilterNode.createCategorizedFilterNode(keyWordBundle, filterGroup);
            addChild(categorizedFilterNode.value);
        }
        Sequence.fromIterable(newValues).visitAll(new IVisitor<IFilterField>() {

            public void visit(IFilterField it) {
                categorizedFilterNode.value.addChild(PositiveValueNode.createValueNode(filterGroup, it));
            }
        });
    }

    /**
     * Flattens the nodes into all their filter fields, calling getFilterFields with true, while
     * parts of conjunct call it with false.
     */
    private Iterable<IFilterField> asFields(Iterable<FilterValueNode> nodes) {
        return Sequence.fromIterable(nodes).translate(new ITranslator2<FilterValueNode, IFilterField>() {

            public Iterable<IFilterField> translate(FilterValueNode it) {
                return it.getFilterFields(true);
            }
        });
    }

    @Override
    protected void append(StringBuilder builder) {
        // Children are rendered in order, separated by single spaces.
        join(builder, children, " ");
    }

    /**
     * Completions are produced with the context switched to the query-suggesting activity.
     */
    @Override
    protected Iterable<SuggestItem> suggest(int position, Context context, int maxResults, KeyWordBundle keyWordBundle) {
        Context.Activity oldActivity = context.getCurrentActivity();
        context.setCurrentActivity(Context.Activity.SUGGESTING_QUERY);
        // Children are scanned in order and the first one whose position relation fits decides the
        // answer; every child is cast to BranchNode.
        for (int i = 0; i < ListSequence.fromList(children).count(); i++) {
            BranchNode branchNode = (BranchNode) ListSequence.fromList(children).getElement(i);
            PositionRelation positionRelation = branchNode.getPositionRelation(position);
            // Cursor before a child, at its left edge, or just after a closed child: offer new
            // categorized filters rather than completing the child.
            if ((positionRelation == PositionRelation.RIGHT && branchNode.isClosed())
                    || positionRelation == PositionRelation.LEFT
                    || positionRelation == PositionRelation.BEFORE) {
                boolean appendSpace;
                boolean prependSpace;
                if (positionRelation == PositionRelation.LEFT) {
                    appendSpace = true;
                    prependSpace = false;
                } else if (positionRelation == PositionRelation.RIGHT) {
                    // After a closed child a leading space is needed, and a trailing one only if
                    // the next child starts right at the cursor; e.g. at a cursor between two
                    // adjacent children both spaces are added.
                    appendSpace = (i < ListSequence.fromList(children).count() - 1) && ((ParseNode) ListSequence.fromList(children).getElement(i + 1)).getPositionRelation(position) == PositionRelation.LEFT;
                    prependSpace = true;
                } else {
                    appendSpace = false;
                    prependSpace = false;
                }
                return SuggestItemProvider.newCategorizedFilter(position, context, maxResults, keyWordBundle, prependSpace, appendSpace);
            } else if ((positionRelation == PositionRelation.RIGHT && !branchNode.isClosed())
                    || positionRelation == PositionRelation.INSIDE) {
                return branchNode.suggest(position, context, maxResults, keyWordBundle);
            }
        }

        // No child claimed the position: a trailing text search node contributes its suggestions
        // first, then new categorized filters follow with no added spaces.
        Iterable<SuggestItem> suggestItems = null;
        if (ListSequence.fromList(children).isNotEmpty()) {
            ParseNode lastChild = (ParseNode) ListSequence.fromList(children).getElement(ListSequence.fromList(children).count() - 1);
            if (lastChild instanceof TextSearchNode) {
                suggestItems = ((BranchNode) lastChild).suggest(position, context, maxResults, keyWordBundle);
            }
        }
        suggestItems = Sequence.fromIterable(suggestItems).concat(
                Sequence.fromIterable(SuggestItemProvider.newCategorizedFilter(position, context, maxResults, keyWordBundle, false, false)));

        context.setCurrentActivity(oldActivity);
        return suggestItems;
    }

    @Override
    protected boolean isClosed() {
        return false;
    }

    @Override
    protected String toStringAppendName() {
        return "term";
    }

    /**
     * Rebuilds a term from a stored filter pair: one child per category filter, or one stand-alone
     * node per field, in the order getFilters returns them, then a text search node last so it
     * ends the term.
     */
    public static RequestTermNode convert(PairIssueFilter pairIssueFilter, KeyWordBundle keyWordBundle) {
        RequestTermNode requestTermNode = new RequestTermNode();
        IssuePropertiesFilter issuePropertiesFilter = pairIssueFilter.getIssuePropertiesFilter();
        for (BaseIssueCategoryFilter baseIssueCategoryFilter : issuePropertiesFilter.getFilters().values()) {
            BaseField filterGroup = baseIssueCategoryFilter.getFilterGroup();
            // A group counts as filterable when any of its aliases reports isFilter; a null group
            // always takes the stand-alone path.
            if (filterGroup != null && Sequence.fromIterable(filterGroup.getAliases()).any(new IWhereFilter<FieldAlias>() {

                public boolean accept(FieldAlias it) {
                    return it.isFilter();
                }
            })) {
                CategorizedFilterNode categorizedFilterNode = CategorizedFilterNode.convert(baseIssueCategoryFilter, keyWordBundle);
                requestTermNode.addChild(categorizedFilterNode);
            } else {
                // Groups without a filter alias become stand-alone value nodes
                Iterable<IFilterField> filterFields = baseIssueCategoryFilter.getFilterFields();
                for (IFilterField filterField : Sequence.fromIterable(filterFields)) {
                    AloneSimpleValueNode aloneValueNode = AloneSimpleValueNode.createValueNode(filterField);
                    requestTermNode.addChild(aloneValueNode);
                }
            }
        }

        TextSearchFilter textSearchFilter = pairIssueFilter.getTextSearchFilter();

        // A null or empty query adds no text search node.
        if (StringUtils.isNotEmpty(textSearchFilter.getQuery())) {
            TextSearchNode textSearchNode = TextSearchNode.convert(textSearchFilter);
            requestTermNode.addChild(textSearchNode);
        }

        return requestTermNode;
    }
}
