/*
 * Keeps a per-session, in-memory list of the most recent search queries and mirrors it to the
 * Query entities under a search request's "recentQueries" link. The cache is built once per
 * session from the DB, sorted by date with case-insensitive duplicates dropped, and stored in a
 * session field. addQuery updates the in-memory list at once under a write lock and then schedules
 * a background DB job. That job reuses or recycles a Query entity so about ten are kept. Readers
 * take a snapshot under the read lock, and getSuggests turns that snapshot into suggest items
 * placed after a localized separator.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.persistent.TransactionalImpersonatingJob;
import jetbrains.charisma.smartui.commands.LocalizedSuggestItemSeparator;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

/**
 * Provides recently entered queries that are stored in DB and cached in memory
 */
public class RecentQueryCache implements Serializable {

    protected static Log log = LogFactory.getLog(RecentQueryCache.class);
    /**
     * Upper bound for the in-memory list, and the number of Query entities the DB job keeps when
     * it has to add a new one.
     */
    public static final int NUMBER_OF_SAVED_QUERIES = 10;
    /**
     * A single separator item. getSuggests puts it in front of the recent-query suggestions only
     * when at least one query matched.
     */
    private static final Iterable<SuggestItem> SEPARATOR = Sequence.<SuggestItem>singleton(new LocalizedSuggestItemSeparator("RecentQueryCache.Recent_Searches"));

    private Entity searchRequest;
    /**
     * Ordered oldest first, newest last; updateMemory appends at the end and trims from index 0.
     * Guarded by readWriteLock after construction.
     */
    private List<String> recentQueries = ListSequence.fromList(new ArrayList<String>());//cache
    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private Lock readLock = readWriteLock.readLock();
    private Lock writeLock = readWriteLock.writeLock();

    /**
     * Runs inside get before the instance is stored in the session, so it fills recentQueries
     * without taking a lock. It loads every stored query; the ten-item cap is applied only by
     * later updateMemory calls.
     */
    private RecentQueryCache(Entity searchRequest) {
        this.searchRequest = searchRequest;
        Set<String> unqueQueries = SetSequence.fromSet(new HashSet<String>());
        // Sorted ascending by date, so the list's order matches updateMemory's convention of
        // oldest first.
        for (Entity query : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(AssociationSemantics.getToMany(this.searchRequest, "recentQueries"), "Query", new SortByProperty(null, "date", true))))) {
            // Null or empty texts are skipped. When stored queries differ only in case, the first
            // one met in date order wins and the later ones are dropped.
            if (isNotEmpty((String) PrimitiveAssociationSemantics.get(query, "query", String.class, null)) && !(SetSequence.fromSet(unqueQueries).contains(((String) PrimitiveAssociationSemantics.get(query, "query", String.class, null)).toLowerCase()))) {
                ListSequence.fromList(recentQueries).addElement(PrimitiveAssociationSemantics.get(query, "query", String.class, null));
                SetSequence.fromSet(unqueQueries).addElement(((String) PrimitiveAssociationSemantics.get(query, "query", String.class, null)).toLowerCase());
            }
        }
    }

    /**
     * Add query to memory. If such query already exists, the query is the same but letters case differs.
     *
     * @param query - query to add
     */
    private void updateMemory(final String query) {
        writeLock.lock();
        try {
            // The remove runs before the append so a repeated query (any case) moves to the newest
            // position instead of appearing twice. For example, with "Bug" at index 3, adding
            // "bug" removes "Bug" and appends "bug" at the end.
            ListSequence.fromList(recentQueries).removeWhere(new IWhereFilter<String>() {
                public boolean accept(String it) {
                    return it.equalsIgnoreCase(query);
                }
            });
            ListSequence.fromList(recentQueries).addElement(query);
            // Drops the oldest entries. A full list of 10 that gets a new query grows to 11, and
            // index 0 is removed to get back to 10.
            while (ListSequence.fromList(recentQueries).count() > NUMBER_OF_SAVED_QUERIES) {
                ListSequence.fromList(recentQueries).removeElementAt(0);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Update DB. Performed in a background job.
     * Add existing query again (move to more recent position)
     * OR
     * Add new query + remove the last one if more than 10 queries
     * An IllegalStateException is not thrown but written to log as a warning.
     *
     * @param query - query to update
     */
    private void updateDB(final String query) {
        // The work runs on the persistent entity store's async processor at below-normal priority,
        // so the DB may trail the in-memory list that addQuery has already changed.
        TransactionalImpersonatingJob.execute(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getAsyncProcessor(), Priority.below_normal, new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                try {
                    // An entity whose query property equals the text is reused. If its stored text
                    // differs from the given text, the stored text is overwritten with the exact
                    // form passed in.
                    Entity recentQuery = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(RecentQueryCache.this.searchRequest, "recentQueries"), "Query", new PropertyEqual("query", query)));
                    if (!EntityOperations.equals(recentQuery, null)) {
                        if (isNotEqual(PrimitiveAssociationSemantics.get(recentQuery, "query", String.class, null), query)) {
                            PrimitiveAssociationSemantics.set(recentQuery, "query", query, String.class);
                        }
                    } else {
                        // The association is copied into a list and then sorted by date
                        // descending, newest first, before the clean-up passes run.
                        Iterable<Entity> queries = ListSequence.fromListWithValues(new ArrayList<Entity>(), AssociationSemantics.getToMany(RecentQueryCache.this.searchRequest, "recentQueries"));
                        queries = QueryOperations.query(queries, "Query", new SortByProperty(null, "date", false));
                        // Recycles the oldest surplus entity if one exists. For example, with 12
                        // stored queries, the entity at index 9 is reused and those at 10 and 11
                        // are deleted. With 9 or fewer, null comes back and a new Query entity is
                        // created below.
                        recentQuery = RecentQueryCache.this.clearObsoleteQueries(queries);
                        RecentQueryCache.this.clearDuplicatedQueries(queries);

                        if (!EntityOperations.equals(recentQuery, null)) {
                            PrimitiveAssociationSemantics.set(recentQuery, "query", query, String.class);
                        } else {
                            recentQuery = QueryImpl.constructor(query);
                            AggregationAssociationSemantics.createOneToMany(RecentQueryCache.this.searchRequest, "recentQueries", "searchRequest", recentQuery);
                        }
                    }
                    ((QueryImpl) DnqUtils.getPersistentClassInstance(recentQuery, "Query")).touch(recentQuery);
                } catch (IllegalStateException e) {
                    if (log.isWarnEnabled()) {
                        log.warn("Diagnostics for JT-12803", e);
                    }
                }
            }
        });
    }

    /**
     * Walks the entities after the newest NUMBER_OF_SAVED_QUERIES - 1 of a newest-first sequence.
     * The first of them is kept and returned for reuse, and the rest are unlinked from the search
     * request. Returns null when nothing lies past that point.
     */
    private Entity clearObsoleteQueries(Iterable<Entity> queries) {
        Entity recentQuery = null;
        for (Entity obsolete : Sequence.fromIterable(QueryOperations.skip(queries, NUMBER_OF_SAVED_QUERIES - 1))) {
            if (EntityOperations.equals(recentQuery, null)) {
                recentQuery = obsolete;
            } else {
                AggregationAssociationSemantics.removeOneToMany(searchRequest, "recentQueries", "searchRequest", obsolete);
            }
        }
        return recentQuery;
    }

    /**
     * Checks only the newest NUMBER_OF_SAVED_QUERIES - 1 entities. Those with a null or empty text
     * are unlinked, and so is any whose lowercase text was already seen in a newer entity, so the
     * newest copy survives.
     */
    private void clearDuplicatedQueries(Iterable<Entity> queries) {
        Set<String> uniqueQueries = SetSequence.fromSet(new HashSet<String>());
        for (Entity unique : Sequence.fromIterable(QueryOperations.take(queries, NUMBER_OF_SAVED_QUERIES - 1))) {
            if (EntityOperations.equals(unique, null)) {
                continue;
            }
            String q = (String) PrimitiveAssociationSemantics.get(unique, "query", String.class, null);
            if (q == null || q.length() == 0 || SetSequence.fromSet(uniqueQueries).contains(q.toLowerCase())) {
                AggregationAssociationSemantics.removeOneToMany(searchRequest, "recentQueries", "searchRequest", unique);
            } else {
                SetSequence.fromSet(uniqueQueries).addElement(q.toLowerCase());
            }
        }
    }

    /**
     * @return recent queries cache or null if search request entity is new.
     */
    private static RecentQueryCache get(Entity searchRequest) {
        // A search request not yet saved gets no cache, so addQuery does nothing and
        // getRecentQueries returns an empty sequence.
        if (EntityOperations.isNew(searchRequest)) {
            return null;
        }
        // There is one cache per session, not one per search request. Once it exists, it is
        // returned whatever searchRequest is passed, and the argument only matters when the cache
        // is first built.
        RecentQueryCache cache = (RecentQueryCache) BaseApplication.getSessionField("recentQueryCache", true);
        if (cache == null) {
            cache = new RecentQueryCache(searchRequest);
            BaseApplication.setSessionField("recentQueryCache", cache, true);
        }
        return cache;
    }

    /**
     * Does nothing when get returns null, that is, for a new search request entity.
     */
    public static void addQuery(Entity searchRequest, String query) {
        RecentQueryCache recentQueryCache = get(searchRequest);
        if (recentQueryCache == null) {
            return;
        }
        // Surrounding whitespace is dropped, and a null or blank query is ignored. The
        // in-memory list is updated here and the DB in a background job.
        query = (query == null ? null : query.trim());
        if (query != null && query.length() > 0) {
            recentQueryCache.updateMemory(query);
            recentQueryCache.updateDB(query);
        }
    }

    /**
     * The copy is taken under the read lock so callers iterate a snapshot that later updateMemory
     * calls cannot change. With sortAsc true the order is oldest first; with false the copy is
     * reversed to newest first.
     */
    public static Iterable<String> getRecentQueries(Entity searchRequest, boolean sortAsc) {
        final RecentQueryCache recentQueryCache = get(searchRequest);
        if (recentQueryCache == null) {
            return Sequence.fromIterable(Collections.<String>emptyList());
        }
        List<String> result = null;
        try {
            recentQueryCache.readLock.lock();
            result = ListSequence.fromListWithValues(new ArrayList<String>(), recentQueryCache.recentQueries);
        } finally {
            recentQueryCache.readLock.unlock();
        }
        if (!sortAsc) {
            // The reverse acts on the private copy, so it needs no lock.
            Collections.reverse(result);
        }
        return result;
    }

    /**
     * Only the text before the caret is used for matching, and it may match anywhere inside a
     * recent query, ignoring case. If that text is null or empty, every recent query is suggested
     * in oldest-first order.
     */
    public static Iterable<SuggestItem> getSuggests(Entity searchRequest, final String query, final int caret) {
        final Iterable<String> recentQueries = getRecentQueries(searchRequest, true);
        //searching     
        Iterable<String> filteredQueries = recentQueries;
        if (RecentQueryCache.isNotEmptyText(StringUtils.substring(query, 0, caret))) {
            filteredQueries = Sequence.fromIterable(recentQueries).where(new IWhereFilter<String>() {
                public boolean accept(String it) {
                    // The match is a substring test, not a prefix test. Typed "bug" matches
                    // "Critical bug".
                    return it.toLowerCase().contains(StringUtils.substring(query, 0, caret).toLowerCase());
                }
            });
        }
        Iterable<SuggestItem> recentSuggestions = (Sequence.fromIterable(filteredQueries).<SuggestItem>select(new ISelector<String, SuggestItem>() {
            public SuggestItem select(String it) {
                // completionEnd covers the whole current query, so choosing a suggestion replaces
                // the entire input and not just the part before the caret.
                int completionEnd = (query != null && query.length() > 0 ? query.length() : 0);
                // Worked example: query "bug fix" with caret 3 gives typed text "bug". For
                // "Critical bug", matchStart is 9, the match end is 12 (9 + caret) and
                // completionEnd is 7.
                int matchStart = (query != null && query.length() > 0 ? it.toLowerCase().indexOf(StringUtils.substring(query, 0, caret).toLowerCase()) : 0);
                // The description is a single HTML non-breaking space, which is why the
                // HTML-description flag is set on the next line.
                SuggestItemImpl suggestion = new Suggestion(it, "&nbsp;", 0, completionEnd, matchStart, matchStart + caret, SuggestionType.CATEGORY_VALUE);
                suggestion.setHtmlDescription(true);
                return suggestion;
            }
        }));
        // The check uses filteredQueries, so no lone separator is returned when nothing matched.
        if (Sequence.fromIterable(filteredQueries).isNotEmpty()) {
            recentSuggestions = Sequence.fromIterable(SEPARATOR).concat(Sequence.fromIterable(recentSuggestions));
        }
        return recentSuggestions;
    }

    public static boolean isNotEmptyText(String value) {
        return (value != null) && (value.length() > 0);
    }

    private static boolean isNotEqual(Object left, Object right) {
        // Null-safe inequality. Two nulls count as equal, and exactly one null counts as not
        // equal.
        return left != null ? !left.equals(right) : left != right;
    }

    public static boolean isNotEmpty(String value) {
        return (value != null) && (value.length() > 0);
    }

}
