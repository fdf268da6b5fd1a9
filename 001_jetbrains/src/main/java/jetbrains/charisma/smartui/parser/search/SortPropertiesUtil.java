/*
 * Works out how a search request's issues are ordered and rewrites the sort part of a request.
 * getSortProperties collects properties first from the context folder and then from the request.
 * It follows tags, saved queries and projects named in the request and parses each saved query's
 * text recursively, with a shared visited set. When no field sort turns up, it adds a fallback
 * sort on the updated field. sort applies at most four properties, and setSortProperties edits a
 * copy of a request so that it keeps a single sort category.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.SavedQueryFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.TagFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.QueryEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SortPropertiesUtil {
    protected static Log log = LogFactory.getLog(SortPropertiesUtil.class);

    /**
     * Properties are gathered without the implicit updated sort, so a request with no sort of its
     * own answers false. When considerCustomOrder is false only field sorts count, so a folder's
     * custom order alone does not make the sort explicit.
     */
    public static boolean hasExplicitSort(ASTNode searchRequest, @Nullable Entity folder, boolean considerCustomOrder) {
        Iterable<SortProperty> sortProperties = getSortProperties(searchRequest, folder, false);
        if (!considerCustomOrder) {
            sortProperties = Sequence.fromIterable(sortProperties).where(new IWhereFilter<SortProperty>() {
                public boolean accept(SortProperty it) {
                    return it instanceof FieldSort;
                }
            });
        }
        return Sequence.fromIterable(sortProperties).isNotEmpty();
    }

    /**
     * Resulting order of sort properties: first wins
     */
    public static Iterable<SortProperty> getSortProperties(ASTNode searchRequest, @Nullable Entity folder) {
        return getSortProperties(searchRequest, folder, true);
    }

    /**
     * The folder's properties come before the request's, and since earlier entries take precedence
     * in sort, a folder's sort outranks one written in the request.
     */
    private static Iterable<SortProperty> getSortProperties(ASTNode searchRequest, @Nullable Entity folder, boolean addImplicit) {
        List<SortProperty> sortProperties = ListSequence.fromList(new ArrayList<SortProperty>());
        // The visited set is shared by both searches below, so a saved query reached from the
        // folder is not parsed again from the request.
        Set<Entity> visited = SetSequence.fromSet(new HashSet<Entity>());

        if (!(EntityOperations.equals(folder, null))) {
            findSortProperties(folder, sortProperties, visited);
        }
        findSortProperties(searchRequest, sortProperties, visited);

        // The fallback is added whenever no field sort exists, even beside custom order sorts. For
        // example, a custom-order folder with a request lacking a sort yields [custom order,
        // updated]. With addImplicit false, the list can be empty.
        if (addImplicit && ListSequence.fromList(sortProperties).where(new IWhereFilter<SortProperty>() {
            public boolean accept(SortProperty it) {
                return it instanceof FieldSort;
            }
        }).isEmpty()) {
            ListSequence.fromList(sortProperties).addElement(new FieldSort(PredefinedField.UPDATED, null));
        }
        return sortProperties;
    }

    private static void findSortProperties(ASTNode node, List<SortProperty> sortProperties, Set<Entity> visited) {
        // Sort pairs whose field did not resolve are ignored.
        Iterable<PredefinedParser.SortPairASTNode> sortPairs = Sequence.fromIterable(node.descendants(new ASTType[]{PredefinedParser.SORT_PAIR})).where(new IWhereFilter<PredefinedParser.SortPairASTNode>() {
            public boolean accept(PredefinedParser.SortPairASTNode it) {
                return it.field != null;
            }
        });
        // Nested folders are followed only when the node has no usable sort pair, so an explicit
        // sort in a request hides sorts inside the folders it references.
        if (Sequence.fromIterable(sortPairs).isEmpty()) {
            // process nested saved queries and tags

            Set<IFieldValue> innerWatchFolderLikeValue = SetSequence.fromSet(new LinkedHashSet<IFieldValue>());

            // Both fields feed one insertion-ordered set, so nested folders are searched in
            // request order and each value once.
            SearchedValuesAnalyzer.collectSearchedValues(node, PredefinedField.SAVED_QUERY, innerWatchFolderLikeValue);
            SearchedValuesAnalyzer.collectSearchedValues(node, PredefinedField.TAG, innerWatchFolderLikeValue);
            for (IFieldValue filterValue : SetSequence.fromSet(innerWatchFolderLikeValue)) {
                // Only tag, saved query and project values are cast to a folder entity; any other
                // value is skipped.
                if (!(filterValue instanceof TagFieldValue) && !(filterValue instanceof SavedQueryFieldValue) && !(filterValue instanceof ProjectFieldValue)) {
                    continue;
                }
                Entity folder = DnqUtils.cast(filterValue.getFieldValue(), "IssueFolder");
                findSortProperties(folder, sortProperties, visited);
            }

        } else {
            // we have found sort pairs
            ListSequence.fromList(sortProperties).addSequence(Sequence.fromIterable(sortPairs).select(new ISelector<PredefinedParser.SortPairASTNode, FieldSort>() {
                public FieldSort select(PredefinedParser.SortPairASTNode it) {
                    // A pair without a direction child yields a null direction.
                    PredefinedParser.SortDirASTNode dirNode = (PredefinedParser.SortDirASTNode) Sequence.fromIterable(ASTNode.getChildren(it, "d")).first();
                    return new FieldSort(it.field, (dirNode != null ? dirNode.asc : null));
                }
            }));
        }
    }

    private static void findSortProperties(final Entity entity, final List<SortProperty> sortProperties, Set<Entity> visited) {
        if (EntityOperations.isRemoved(entity)) {
            return;
        }

        // A folder already present as a custom order sort is not searched again. This stops
        // repeats for folders with custom order, while saved queries are also guarded by the
        // visited set.
        if (ListSequence.fromList(sortProperties).any(new IWhereFilter<SortProperty>() {
            public boolean accept(SortProperty it) {
                CustomOrderSort cos = (CustomOrderSort) asInstanceOf(it, CustomOrderSort.class);
                return cos != null && isEqualNullSafe(cos.getFolder(), entity);
            }
        })) {
            // this folder has already been processed
            return;
        }

        // check custom order flag
        if (SpecialFolders.hasCustomOrder(entity)) {
            // The custom order entry goes before sorts found in the saved query's text, so it
            // outranks them.
            ListSequence.fromList(sortProperties).addElement(new CustomOrderSort(entity));
        }

        Entity savedQuery = DnqUtils.as(entity, "SavedQuery");
        // The saved query is marked visited before it is parsed, which stops a saved query reached
        // again through other saved queries from being parsed twice.
        if (!(EntityOperations.equals(savedQuery, null)) && !(QueryOperations.contains(visited, savedQuery))) {
            SetSequence.fromSet(visited).addElement(savedQuery);
            // The stored query text is parsed afresh with a new context, and its tree is then
            // searched like a request.
            ParseResult requestNode = ((Parser) ServiceLocator.getBean("parser")).parse(null, ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery), new Context());
            findSortProperties(requestNode.getAST(), sortProperties, visited);
        }
    }


    /**
     * Edits a copy, so the caller's tree is unchanged, and returns the printed copy. Every term
     * item holding a sort end counts as a sort. With no properties, all sorts are deleted.
     * Otherwise only the last sort is kept, emptied and refilled, and a new sort category is
     * created if none exists. A repeated field is written once, with the direction of its first
     * occurrence.
     */
    public static String setSortProperties(ASTNode searchRequest, Iterable<FieldSort> sortProperties, PrefixTrees keyWordBundle) {
        searchRequest = searchRequest.copy();
        Iterable<ASTNode> sorts = Sequence.fromIterable(searchRequest.descendants(new ASTType[]{SearchRequestParser.TERM_ITEM})).where(new IWhereFilter<ASTNode>() {
            public boolean accept(ASTNode it) {
                return Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(it, "categorized"), "sortEnd")).isNotEmpty();
            }
        }).toListSequence();
        ASTNode lastSort;
        if (Sequence.fromIterable(sortProperties).isEmpty()) {
            Sequence.fromIterable(sorts).visitAll(new IVisitor<ASTNode>() {
                public void visit(ASTNode it) {
                    ASTNode.delete(it);
                }
            });
        } else {
            lastSort = (ASTNode) Sequence.fromIterable(ASTNode.getChildren((ASTNode) Sequence.fromIterable(sorts).last(), "categorized")).first();

            // remove other sorts
            int size = Sequence.fromIterable(sorts).count();
            // For example, with three sort terms the first two are deleted and the third is
            // reused.
            if (size > 1) {
                Sequence.fromIterable(sorts).take(size - 1).visitAll(new IVisitor<ASTNode>() {
                    public void visit(ASTNode it) {
                        ASTNode.delete(it);
                    }
                });
            }

            // A null last sort means there is no category to reuse, so a new one is appended to
            // the last term.
            if (lastSort == null) {
                lastSort = createSortCategorized(searchRequest);
            } else {
                // Head and tail pairs are collected into a list before deletion, so removing them
                // does not disturb the walk over them.
                Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(lastSort, "sortEnd"), "head")).concat(Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(lastSort, "sortEnd"), "tail"))).toListSequence().visitAll(new IVisitor<PredefinedParser.SortPairASTNode>() {
                    public void visit(PredefinedParser.SortPairASTNode it) {
                        ASTNode.delete(it);
                    }
                });
            }

            // append new sort pairs
            Set<BaseField> added = SetSequence.fromSet(new HashSet<BaseField>());
            for (FieldSort prop : Sequence.fromIterable(sortProperties)) {
                BaseField field = prop.getField();
                if (SetSequence.fromSet(added).contains(field)) {
                    continue;
                }
                createSortPair(lastSort, field, prop.getSortDirection());
                SetSequence.fromSet(added).addElement(field);
            }
        }
        return RenderingUtil.print(searchRequest);
    }

    /**
     * Appends a "sort by" category to the request's last term. When the request has no term, it
     * first builds the or, and, operand and term chain. The head uses the sort-by field's first
     * alias, and the empty sort end is filled later by createSortPair.
     */
    static ASTNode createSortCategorized(ASTNode searchRequest) {
        ASTNode lastTerm, item, categorized;

        lastTerm = (ASTNode) Sequence.fromIterable(searchRequest.descendants(new ASTType[]{SearchRequestParser.TERM})).last();
        if (lastTerm == null) {
            lastTerm = ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(ASTNode.addChild(searchRequest,
                    "body", new ASTNode(SearchRequestParser.OR_EXPRESSION)),
                    "orHead", new ASTNode(SearchRequestParser.AND_EXPRESSION)),
                    "andHead", new ASTNode(SearchRequestParser.AND_OPERAND)),
                    "term", new ASTNode(SearchRequestParser.TERM));
        }

        item = ASTNode.addChild(lastTerm, "item", new ASTNode(SearchRequestParser.TERM_ITEM));
        categorized = ASTNode.addChild(item, "categorized", new ASTNode(SearchRequestParser.CATEGORIZED));
        SearchRequestParser.CategoryHeadASTNode categoryHead = (SearchRequestParser.CategoryHeadASTNode) ASTNode.addChild(categorized, "head", new SearchRequestParser.CategoryHeadASTNode(SearchRequestParser.CATEGORY_HEAD));
        categoryHead.fieldAlias = ((FieldAlias) Sequence.fromIterable(PredefinedField.SORT_BY.getAliases()).first()).getAlias();
        ASTNode.addChild(categorized, "sortEnd", new ASTNode(PredefinedParser.SORT_END));
        return categorized;
    }

    /**
     * The first pair goes under head and each later pair under tail, so repeated calls keep their
     * order. The value is the field's sort name, marked as a good identifier, and a null asc adds
     * no direction node.
     */
    static PredefinedParser.SortPairASTNode createSortPair(ASTNode categorized, BaseField field, Boolean asc) {
        PredefinedParser.SortPairASTNode sortPair;
        if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(categorized, "sortEnd"), "head")).isEmpty()) {
            sortPair = (PredefinedParser.SortPairASTNode) ASTNode.addChild(ASTNode.getChildren(categorized, "sortEnd"), "head", new PredefinedParser.SortPairASTNode(PredefinedParser.SORT_PAIR));
        } else {
            sortPair = (PredefinedParser.SortPairASTNode) ASTNode.addChild(ASTNode.getChildren(categorized, "sortEnd"), "tail", new PredefinedParser.SortPairASTNode(PredefinedParser.SORT_PAIR));
        }

        ValueParser.ValueASTNode value = (ValueParser.ValueASTNode) ASTNode.addChild(sortPair, "value", new ValueParser.ValueASTNode(ValueParser.VALUE));
        value.identifier = field.getSortName();
        value.badIdentifier = false;

        if (asc != null) {
            PredefinedParser.SortDirASTNode dir = (PredefinedParser.SortDirASTNode) ASTNode.addChild(sortPair, "d", new PredefinedParser.SortDirASTNode(PredefinedParser.SORT_DIR));
            dir.asc = asc;
        }
        return sortPair;
    }

    /**
     * Only the first context folder, if any, supplies folder properties. The implicit fallback is
     * included, so the list passed on is never empty.
     */
    public static Iterable<Entity> sort(Iterable<Entity> issues, ASTNode searchRequest, @NotNull Context context) {
        Iterable<Entity> contextFolders = context.getContextFolders();
        Entity contextFolder = (contextFolders == null ? null : QueryOperations.getFirst(contextFolders));

        return sort(issues, getSortProperties(searchRequest, contextFolder, true), context);
    }

    /**
     * Properties beyond the fourth are dropped.
     */
    public static Iterable<Entity> sort(Iterable<Entity> issues, Iterable<SortProperty> sortProperies, Context context) {
        List<SortProperty> propertiesLimited = Sequence.fromIterable(sortProperies).take(4).toListSequence();
        Iterable<Entity> issues_ = issues;

        // with four properties, small persistent results are sorted in memory
        if (ListSequence.fromList(propertiesLimited).count() == 4 && ((QueryEngine) ServiceLocator.getBean("queryEngine")).isPersistentIterable(issues_)) {
            // For example, 500 persistent issues with four properties are copied into a list. A
            // count of 1000 or more, or a negative count, leaves the issues persistent.
            int issuesCount = QueryOperations.count(issues_);
            if (issuesCount >= 0 && issuesCount < 1000) {
                issues_ = Sequence.fromIterable(issues_).toListSequence();

                if (log.isWarnEnabled()) {
                    log.warn("Forcing in-memory sorting");
                }
            }
        }

        // chain at most four sort properties, applied in reverse order so that the first property takes precedence
        for (SortProperty property : ListSequence.fromList(propertiesLimited).reversedList()) {
            issues_ = property.sort(issues_, context);
        }
        return issues_;
    }

    /**
     * Returns null, instead of throwing, when obj is not of the type; this includes a null obj.
     */
    private static <T> T asInstanceOf(Object obj, Class<T> type) {
        return type.isInstance(obj) ? (T) obj : null;
    }

    /**
     * Two nulls count as equal.
     */
    private static boolean isEqualNullSafe(Object first, Object second) {
        return (first != null ? first.equals(second) : first == second);
    }
}
