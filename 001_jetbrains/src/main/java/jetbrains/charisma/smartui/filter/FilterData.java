/*
 * Holds one user's issue search: a folder entity, a query string, the parse of that query against
 * the folder, and state cached from them. The constructor and refresh call parse. parse builds a
 * Context whose callback records how many issues the folder has ordered, asks the parser bean for
 * a ParseResult, and derives CheckedOptions from its AST. getIssues passes that result to a
 * RequestBuilder, parsing again first when the folder no longer matches the parse context.
 * hasResults caches whether the secured, unsorted result is non-empty, and user objects are
 * memoised per key until cleared.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;
import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.search.CheckedOptions;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FilterData implements Serializable {
    private Entity folder;
    private String query;
    private long numberOfOrdered;
    protected Entity user;
    private ParseResult parseResult;
    private CheckedOptions checkedOptions;
    /**
     * Null means not yet computed; hasResults fills it, and refresh clears it.
     */
    private Boolean baseHasResults;

    /**
     * Memo for getUserObject, keyed by whatever objects callers pass in.
     */
    private final Map<Object, Object> userObjects = new HashMap<Object, Object>();
    private Context context;

    public FilterData(Entity folder, String query, Entity user, int resultsPerPage) {
        this.folder = folder;
        this.query = query;
        this.user = user;
        parse();
    }

    public void refresh() {
        // A deleted folder can no longer scope the search, so it is dropped and its ordered count
        // zeroed before parsing again.
        if (EntityOperations.isRemoved(folder)) {
            folder = null;
            numberOfOrdered = 0;
        }
        parse();
        // The cached flag belongs to the old parse and must be recomputed on the next hasResults
        // call.
        baseHasResults = null;
    }

    private void parse() {
        // without a folder there is no ordering to track
        context = new Context(EntityOperations.equals(folder, null) ? null : new _FunctionTypes._void_P1_E0<Integer>() {
            @Override
            public void invoke(Integer i) {
                // The callback stores the magnitude of the reported value, so both -7 and 7 leave
                // numberOfOrdered at 7.
                numberOfOrdered = i < 0 ? -i : i;
            }
        });
        // Parses the query against a one-element sequence holding the folder; the same context is
        // kept so parse-error and request calls later see its state.
        parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.singleton(folder), query, context);
        checkedOptions = new CheckedOptions(parseResult.getAST());
    }

    public ParseResult getFilter() {
        return parseResult;
    }

    public Iterable<ParseError> getParseErrors() {
        return parseResult.getParseErrors(context, user);
    }

    public boolean hasResults() {
        if (baseHasResults == null) {
            Iterable<Entity> issues = getIssues(true, false, true);
            // Without a folder, the results are walked until one non-removed issue turns up; with
            // a folder, the query's own emptiness test decides.
            if (EntityOperations.equals(folder, null)) {
                boolean result = false;
                for (Entity i : Sequence.fromIterable(issues)) {
                    if (!EntityOperations.isRemoved(i)) {
                        result = true;
                        break;
                    }
                }
                baseHasResults = result;
            } else {
                baseHasResults = !QueryOperations.isEmpty(issues);
            }
        }
        return baseHasResults;
    }

    public void setHasResults(boolean hasResult) {
        baseHasResults = hasResult;
    }


    public Iterable<Entity> getPage(int skip, int size) {
        // Skips skip issues and then takes skip + size - skip, which is size; for skip 20 and size
        // 10 this yields issues 21 to 30 of the secured, sorted list.
        return QueryOperations.take(QueryOperations.skip(getIssues(true, true), skip), skip + size - skip);
    }

    public Iterable<Entity> getIssues(boolean filter, boolean sort, boolean filterByGroups) {
        // setFolder does not parse, so a folder that differs from the context's first folder
        // triggers a fresh parse here before the request is built.
        if (isNotEqual(getFolder(), QueryOperations.getFirst(getContext().getContextFolders()))) {
            parse();
        }
        // The builder is bound to this user; secure applies only when filter is set, with or
        // without group filtering, and sort orders the result only when sort is set.
        RequestBuilder builder = new RequestBuilder(parseResult, context).me(user);

        if (filter) {
            builder = builder.secure(filterByGroups);
        }
        if (sort) {
            builder = builder.sort();
        }
        return builder.issues();
    }

    public Iterable<Entity> getIssues(boolean filter, boolean sort) {
        return getIssues(filter, sort, true);
    }

    public CheckedOptions getCheckedOptions() {
        return checkedOptions;
    }

    public String setSort(Iterable<FieldSort> sort) {
        return SortPropertiesUtil.setSortProperties(parseResult.getAST(), sort, (PrefixTrees) ServiceLocator.getBean("prefixTrees"));
    }

    public Iterable<SortProperty> getSort() {
        return SortPropertiesUtil.getSortProperties(parseResult.getAST(), folder);
    }

    /**
     * Returns the cached object for key and invokes creator only when the lookup yields null; a
     * creator that returns null is therefore invoked again on the next call.
     */
    public Object getUserObject(Object key, _FunctionTypes._return_P0_E0<? extends Object> creator) {
        Object o = userObjects.get(key);
        if (o == null) {
            o = creator.invoke();
            userObjects.put(key, o);
        }
        return o;
    }

    public void clearUserObjects() {
        userObjects.clear();
    }

    public void removeUserObject(Object key) {
        userObjects.remove(key);
    }

    public Entity getUser() {
        return user;
    }

    public Context getContext() {
        return context;
    }

    public Entity getFolder() {
        return folder;
    }

    /**
     * Only stores the folder; the next getIssues call parses again against it.
     */
    public void setFolder(Entity watchFolder) {
        this.folder = watchFolder;
    }

    public long getNumberOfOrderedIssues() {
        return numberOfOrdered;
    }

    public void resetOrder() {
        if (!EntityOperations.equals(folder, null)) {
            // Resetting needs UPDATE access: a hidden special folder is deleted outright and
            // refresh then drops it, while any other folder has its order reset and the local
            // count zeroed.
            if (((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.UPDATE, folder)) {
                if (SpecialFolders.isHidden(folder)) {
                    EntityOperations.remove(folder);
                    refresh();
                } else {
                    numberOfOrdered = 0;
                    ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).resetOrder(folder);
                }
            }
        }
    }

    public static FilterData create(String query, Entity folder, Entity profile, int resultsPerPage) {
        // A null query stays null; any other query is trimmed.
        query = query == null ? null : query.trim();
        // A folder the user cannot READ is discarded; when no folder remains, the hidden saved
        // query matching the query is looked up instead.
        if (!EntityOperations.equals(folder, null) && !((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.READ, folder)) {
            folder = null;
        }
        if (EntityOperations.equals(folder, null)) {
            folder = SavedQueryImpl.findHidden(query, false);
        }
        return new FilterData(folder, query, profile, resultsPerPage);
    }

    /**
     * Null-safe inequality in which two nulls count as equal.
     */
    private static boolean isNotEqual(Object a, Object b) {
        return (a != null ? !a.equals(b) : a != b);
    }

}
