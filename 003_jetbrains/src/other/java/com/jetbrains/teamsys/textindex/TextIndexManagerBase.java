/*
 * Runs a full-text index over store entities on one named job-processor thread, leaving storage
 * work to subclasses through the abstract methods at the end. The public index, delete and clear
 * calls only create jobs for that thread. push routes indexing jobs through the transactional
 * decorator, and the before/after hooks add a one-second pause when work arrives after the queue
 * was empty. Searches strip restricted characters, parse the text with the shared multi-language
 * analyzer and cache the parsed query per entity type. Three synchronized caches hold term ids,
 * parsed queries and entity ids. Suspend and resume park the thread on a semaphore; init starts
 * the thread, and close resumes it before finishing.
 */
package com.jetbrains.teamsys.textindex;

import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;
import jetbrains.exodus.database.BerkeleyDbEntityStore;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.impl.iterate.EntitiesOfTypeIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.textindex.analyzing.DefaultAnalyzer;
import jetbrains.exodus.textindex.analyzing.GenericAnalyzer;
import jetbrains.exodus.textindex.async.AddDocumentJob;
import jetbrains.exodus.textindex.async.ClearIndexJob;
import jetbrains.exodus.textindex.async.DeleteDocumentJob;
import jetbrains.exodus.textindex.async.IndexingJob;
import jetbrains.exodus.textindex.async.QueueDeletionOfObsoleteDocuments;
import jetbrains.exodus.textindex.async.QueueUnindexedDocumentsJob;
import jetbrains.exodus.textindex.hits.HitsIterable;
import jetbrains.exodus.textindex.hits.HitsWrapperEntityIterable;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextIndexManagerBase extends DelegatingJobProcessor<ThreadJobProcessor>
        implements TextIndexManager {

    public static final Log log = LogFactory.getLog(TextIndexManager.class);
    /**
     * Entry limits for the three caches built in the constructor; their hit rates are logged on
     * close.
     */
    private static final int TERM_CACHE_SIZE = 4000;
    private static final int QUERY_CACHE_SIZE = 500;
    private static final int ENTITY_ID_CACHE_SIZE = 4000;
    /**
     * Milliseconds added to the last invalidation time by getTimeWhenToInvalidateSearchResults.
     */
    private static final int INVALIDATION_FREQ = 10000;

    @NotNull
    @NonNls
    protected static final String TEXTINDEX_DIR = "textindex";

    @NotNull
    @NonNls
    public static final String TEXT_INDEX_MANAGER_THREAD_NAME = "TextIndexManager";

    /**
     * Characters removed from every query by analyzeQueryString before it is parsed.
     */
    private static final char[] CHARS_RESTRICTED_IN_QUERY = new char[]{':', '!'};

    @NotNull
    protected final TextIndexMetaData _textIndexMetaData;

    @NotNull
    protected final BerkeleyDbEntityStore _store;

    @NotNull
    protected final TransientEntityStore _transientStore;

    @NotNull
    protected final DecoratorJob _transactionalDecoratorJob;

    /**
     * Starts with zero permits, so the job queued by suspendIndexing blocks the processor thread
     * until resumeIndexing releases a permit.
     */
    @NotNull
    private final Semaphore _suspendSemaphore;
    /**
     * Guards suspendIndexing so that at most one blocking job is queued per suspension.
     */
    private AtomicBoolean _isSuspended;

    /**
     * Set after each job by afterProcessingJobInternal and read by beforeProcessingJobInternal to
     * decide on the pause.
     */
    private boolean _queueWasEmpty;
    private long _lastTimeSearchResultsInvalidated;
    @NotNull
    private final ObjectCache<String, Integer> _termsCache;
    @NotNull
    private final ObjectCache<QueryCacheKey, Query> _queriesCache;
    @NotNull
    private final ObjectCache<Long, EntityId> _entityIdCache;

    @NonNls
    private static final String RUSSIAN = "Russian";
    @NonNls
    private static final String GERMAN = "German";
    @NonNls
    private static final String FRENCH = "French";
    @NonNls
    private static final String SPANISH = "Spanish";
    @NonNls
    private static final String PORTUGUESE = "Portuguese";
    @NonNls
    private static final String ITALIAN = "Italian";
    @NonNls
    private static final String DUTCH = "Dutch";
    @NonNls
    private static final String FINNISH = "Finnish";
    @NonNls
    private static final String SWEDISH = "Swedish";
    @NonNls
    private static final String NORWEGIAN = "Norwegian";
    @NonNls
    private static final String DANISH = "Danish";
    /**
     * Each flag records whether its language is currently added to the analyzer, so the setters
     * can skip calls that would not change anything.
     */
    private boolean _stemmingRussian;
    private boolean _stemmingGerman;
    private boolean _stemmingFrench;
    private boolean _stemmingSpanish;
    private boolean _stemmingPortuguese;
    private boolean _stemmingItalian;
    private boolean _stemmingDutch;
    private boolean _stemmingFinnish;
    private boolean _stemmingSwedish;
    private boolean _stemmingNorwegian;
    private boolean _stemmingDanish;
    /**
     * Terms listed here make isStemmed return false; setNonStemmedTerms only adds to this set and
     * never removes from it.
     */
    private Set<String> _nonStemmedTerms;
    private final GenericAnalyzer _analyzer;
    private final Analyzer _singularAnalyzer;

    protected TextIndexManagerBase(@NotNull final TextIndexMetaData metaData,
                                   @NotNull final BerkeleyDbEntityStore store,
                                   @NotNull final TransientEntityStore transientStore,
                                   @NotNull final DecoratorJob transactionalDecoratorJob) {
        // All managers created with the same thread name get the processor from the pool under
        // that name.
        super(ThreadJobProcessorPool.getOrCreateJobProcessor(TEXT_INDEX_MANAGER_THREAD_NAME));
        _textIndexMetaData = metaData;
        _store = store;
        _transientStore = transientStore;
        _transactionalDecoratorJob = transactionalDecoratorJob;
        _suspendSemaphore = new Semaphore(0);
        _isSuspended = new AtomicBoolean(false);
        _queueWasEmpty = true;
        _lastTimeSearchResultsInvalidated = System.currentTimeMillis();
        _termsCache = new ObjectCache<String, Integer>(TERM_CACHE_SIZE, 0.2f);
        _queriesCache = new ObjectCache<QueryCacheKey, Query>(QUERY_CACHE_SIZE, 0.2f);
        _entityIdCache = new ObjectCache<Long, EntityId>(ENTITY_ID_CACHE_SIZE);
        _nonStemmedTerms = new HashSetDecorator<String>();
        _analyzer = new GenericAnalyzer();
        _singularAnalyzer = new DefaultAnalyzer();
    }

    public void init() {
        // Installing the handler before start means any exception thrown by a job, including the
        // ones queued just below, is logged instead of being lost.
        setExceptionHandler(new JobProcessorExceptionHandler() {
            public void handle(JobProcessor processor, Job job, Throwable t) {
                logError(t.getLocalizedMessage(), t);
            }
        });
        start();
        // After the thread has started, this queues a job for documents still missing from the
        // index and creates the job that deletes obsolete ones.
        queueUnindexedDocuments();
        new QueueDeletionOfObsoleteDocuments(this);
        logDebug("Inited successfully.");
    }

    public void close() {
        logInfo("Closing...");
        // A suspended processor has its thread blocked on the semaphore, so it is released first;
        // otherwise finishing could wait on that blocked job.
        if (isSuspended()) {
            resumeIndexing();
        }
        finish();
        // Hit rates are fractions turned into percentages; a rate of 0.25 is logged as "Terms
        // cache hit rate: 25.0%".
        logInfo("Terms cache hit rate: ", _termsCache.hitRate() * 100.0, "%");
        logInfo("Queries cache hit rate: ", _queriesCache.hitRate() * 100.0, "%");
        logInfo("EntityId cache hit rate: ", _entityIdCache.hitRate() * 100.0, "%");
    }

    public void clearIndex() {
        new ClearIndexJob(this);
    }

    public void queueUnindexedDocuments() {
        new QueueUnindexedDocumentsJob(this);
    }

    /**
     * getDocId is called with create set to false, and a negative result means the entity has no
     * document id yet, so only unindexed entities are queued unless forceReindexing is set.
     * Checked exceptions from the lookup are rethrown as RuntimeException.
     */
    public void indexDocument(@NotNull final EntityId id, final boolean forceReindexing) {
        try {
            if (forceReindexing || getDocId(id, false) < 0) {
                new AddDocumentJob(this, id);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletion is queued only when the entity already has a document id (zero or more), so
     * deleting an unindexed entity does nothing.
     */
    public void deleteDocument(@NotNull final EntityId id) {
        try {
            if (getDocId(id, false) >= 0) {
                new DeleteDocumentJob(this, id);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public EntityIterable searchFor(@Nullable String queryString) {
        return searchFor(queryString, null);
    }

    @NotNull
    public EntityIterable searchFor(@Nullable String queryString, @Nullable String entityType) {
        // A null or empty query returns the shared empty iterable without touching the caches or
        // the store.
        if (queryString == null || queryString.length() == 0) {
            return EntityIterableBase.EMPTY;
        }
        try {
            queryString = analyzeQueryString(queryString);
            // A null entity type becomes -1, which both the cache key and the result iterable take
            // as "any type".
            final int entityTypeId = entityType == null ? -1 : _store.getEntityTypeId(entityType, false);
            // The key ignores case, so "Bug" and "bug" under the same type id share one parsed
            // query.
            final QueryCacheKey cacheKey = new QueryCacheKey(entityTypeId, queryString);
            Query query;
            // The cache is locked only for the lookup and the insert, not while parsing, so two
            // threads may parse the same string and the later insert is the one kept.
            synchronized (_queriesCache) {
                query = _queriesCache.tryKey(cacheKey);
            }
            if (query == null) {
                final QueryParser queryParser = new QueryParser("", getAnalyzer());
                // With AND as the default operator, a query such as "memory leak" matches only
                // documents containing both terms; leading wildcards such as "*leak" are accepted.
                queryParser.setAllowLeadingWildcard(true);
                queryParser.setDefaultOperator(QueryParser.Operator.AND);
                try {
                    query = queryParser.parse(queryString);
                } catch (ParseException e) { // In case of parse error perform term query
                    // When parsing fails, the whole stripped string is searched as a single term
                    // instead of throwing.
                    query = new TermQuery(new Term("", queryString));
                }
                synchronized (_queriesCache) {
                    _queriesCache.cacheObject(cacheKey, query);
                }
            }
            //special case for empty queries
            if (StringUtils.isEmpty(query.toString())) {
                // If the analyzer leaves nothing to search for and a type is given, every entity
                // of that type is returned; with no type the query still goes to the hits wrapper.
                if (entityTypeId >= 0) {
                    return new EntitiesOfTypeIterable(_store, entityTypeId);
                }
            }
            return new HitsWrapperEntityIterable(this, query, entityTypeId);
        } catch (Exception e) {
            // Only the message is logged here, without the stack trace, before the exception is
            // rethrown wrapped.
            logError(e.getLocalizedMessage(), null);
            throw new RuntimeException(e);
        }
    }

    public long totalDocs() {
        try {
            return getDocumentCount();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int pendingDocs() {
        // Counts every job still queued on the processor, not only document jobs.
        return pendingJobs();
    }

    public void waitForPendingDocs() {
        // The lowest-priority job runs after the jobs with higher priority that are queued ahead
        // of it, and then releases the semaphore the caller is waiting on.
        final Semaphore semaphore = new Semaphore(0);
        try {
            new Job(TextIndexManagerBase.this, Priority.lowest) {
                @Override
                protected void execute() throws Throwable {
                    semaphore.release();
                    logDebug("No more pending documents.");
                }
            };
            // Blocks the caller until the job above runs; an interrupt ends the wait early without
            // reporting it.
            semaphore.acquire();
        } catch (InterruptedException e) {
            // Ok, we're done.
        }
    }

    public void suspendIndexing() {
        // The compare-and-set lets only the first of several suspend calls queue the blocking job.
        if (_isSuspended.compareAndSet(false, true)) {
            new Job(this, Priority.highest) {
                protected void execute() throws Throwable {
                    // Highest priority puts this job ahead of queued indexing work; acquiring a
                    // zero-permit semaphore holds the processor thread here until resumeIndexing.
                    _suspendSemaphore.acquire();
                }
            };
        }
    }

    public void resumeIndexing() {
        // The permit is released before the flag is cleared, so a new suspendIndexing call cannot
        // queue its blocking job until the blocked thread has its permit.
        _suspendSemaphore.release();
        _isSuspended.set(false);
    }

    public boolean isSuspended() {
        return _isSuspended.get();
    }

    public boolean getUseRussianStemmer() {
        return _stemmingRussian;
    }

    public void setUseRussianStemmer(final boolean stemming) {
        // Changing the analyzer only when the value differs keeps a language from being added or
        // removed twice; the other language setters below follow the same pattern.
        if (_stemmingRussian != stemming) {
            if (stemming) {
                _analyzer.addLanguage(RUSSIAN);
            } else {
                _analyzer.removeLanguage(RUSSIAN);
            }
            _stemmingRussian = stemming;
        }
    }

    public boolean getUseGermanStemmer() {
        return _stemmingGerman;
    }

    public void setUseGermanStemmer(final boolean stemming) {
        if (_stemmingGerman != stemming) {
            if (stemming) {
                _analyzer.addLanguage(GERMAN);
            } else {
                _analyzer.removeLanguage(GERMAN);
            }
            _stemmingGerman = stemming;
        }
    }

    public boolean getUseFrenchStemmer() {
        return _stemmingFrench;
    }

    public void setUseFrenchStemmer(final boolean stemming) {
        if (_stemmingFrench != stemming) {
            if (stemming) {
                _analyzer.addLanguage(FRENCH);
            } else {
                _analyzer.removeLanguage(FRENCH);
            }
            _stemmingFrench = stemming;
        }
    }

    public boolean getUseSpanishStemmer() {
        return _stemmingSpanish;
    }

    public void setUseSpanishStemmer(final boolean stemming) {
        if (_stemmingSpanish != stemming) {
            if (stemming) {
                _analyzer.addLanguage(SPANISH);
            } else {
                _analyzer.removeLanguage(SPANISH);
            }
            _stemmingSpanish = stemming;
        }
    }

    public boolean getUsePortugueseStemmer() {
        return _stemmingPortuguese;
    }

    public void setUsePortugueseStemmer(final boolean stemming) {
        if (_stemmingPortuguese != stemming) {
            if (stemming) {
                _analyzer.addLanguage(PORTUGUESE);
            } else {
                _analyzer.removeLanguage(PORTUGUESE);
            }
            _stemmingPortuguese = stemming;
        }
    }

    public boolean getUseItalianStemmer() {
        return _stemmingItalian;
    }

    public void setUseItalianStemmer(final boolean stemming) {
        if (_stemmingItalian != stemming) {
            if (stemming) {
                _analyzer.addLanguage(ITALIAN);
            } else {
                _analyzer.removeLanguage(ITALIAN);
            }
            _stemmingItalian = stemming;
        }
    }

    public boolean getUseDutchStemmer() {
        return _stemmingDutch;
    }

    public void setUseDutchStemmer(final boolean stemming) {
        if (_stemmingDutch != stemming) {
            if (stemming) {
                _analyzer.addLanguage(DUTCH);
            } else {
                _analyzer.removeLanguage(DUTCH);
            }
            _stemmingDutch = stemming;
        }
    }

    public boolean getUseFinnishStemmer() {
        return _stemmingFinnish;
    }

    public void setUseFinishStemmer(final boolean stemming) {
        if (_stemmingFinnish != stemming) {
            if (stemming) {
                _analyzer.addLanguage(FINNISH);
            } else {
                _analyzer.removeLanguage(FINNISH);
            }
            _stemmingFinnish = stemming;
        }
    }

    public boolean getUseSwedishStemmer() {
        return _stemmingSwedish;
    }

    public void setUseSwedishStemmer(final boolean stemming) {
        if (_stemmingSwedish != stemming) {
            if (stemming) {
                _analyzer.addLanguage(SWEDISH);
            } else {
                _analyzer.removeLanguage(SWEDISH);
            }
            _stemmingSwedish = stemming;
        }
    }

    public boolean getUseNorwegianStemmer() {
        return _stemmingNorwegian;
    }

    public void setUseNorwegianStemmer(final boolean stemming) {
        if (_stemmingNorwegian != stemming) {
            if (stemming) {
                _analyzer.addLanguage(NORWEGIAN);
            } else {
                _analyzer.removeLanguage(NORWEGIAN);
            }
            _stemmingNorwegian = stemming;
        }
    }

    public boolean getUseDanishStemmer() {
        return _stemmingDanish;
    }

    public void setUseDanishStemmer(final boolean stemming) {
        if (_stemmingDanish != stemming) {
            if (stemming) {
                _analyzer.addLanguage(DANISH);
            } else {
                _analyzer.removeLanguage(DANISH);
            }
            _stemmingDanish = stemming;
        }
    }

    public void setNonStemmedTerms(final String terms) {
        // The string is split on single spaces and every piece is added to the set; terms from
        // earlier calls stay in the set.
        _nonStemmedTerms.addAll(Arrays.asList(terms.split(" ")));
    }

    public boolean isStemmed(final String term) {
        return !_nonStemmedTerms.contains(term);
    }

    public TextIndexMetaData getMetaData() {
        return _textIndexMetaData;
    }

    public BerkeleyDbEntityStore getPersistentStore() {
        return _store;
    }

    public TransientEntityStore getTransientStore() {
        return _transientStore;
    }

    public GenericAnalyzer getAnalyzer() {
        return _analyzer;
    }

    public Analyzer getSingularAnalyzer() {
        return _singularAnalyzer;
    }

    public long getTimeWhenToInvalidateSearchResults() {
        // Result is in milliseconds: an invalidation at 1,000,000 gives 1,010,000.
        return _lastTimeSearchResultsInvalidated + INVALIDATION_FREQ;
    }

    public void searchResultsInvalidated() {
        _lastTimeSearchResultsInvalidated = System.currentTimeMillis();
    }

    /**
     * @param job      to submit for execution.
     * @param priority to submit.
     * @return true if the job was queued.
     */
    protected boolean push(final Job job, final Priority priority) {
        // Indexing jobs are wrapped by the transactional decorator job, which queues the wrapper;
        // every other job type goes straight to the parent processor.
        if (!(job instanceof IndexingJob)) {
            return super.push(job, priority);
        }
        return _transactionalDecoratorJob.newDecoratorJob(job, priority).wasQueued();
    }

    /**
     * Pauses for a second before processing a job if the queue was empty and the processor is not finished.
     */
    public void beforeProcessingJobInternal() {
        // Only the first job after an idle queue waits one second, and none waits once the
        // processor has finished; an interrupted sleep is logged and the job then runs.
        if (_queueWasEmpty && !isFinished()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logError(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Remembers whether the queue is empty after processing a job.
     */
    public void afterProcessingJobInternal() {
        // Called after every job, so the next beforeProcessingJobInternal call sees whether the
        // queue was drained.
        _queueWasEmpty = pendingJobs() == 0;
    }

    @NotNull
    protected String analyzeQueryString(@NotNull String queryString) {
        // Strings without a restricted character are returned as they are; otherwise each ':' and
        // '!' is dropped, so "state:open!" becomes "stateopen".
        if (StringUtils.indexOfAny(queryString, CHARS_RESTRICTED_IN_QUERY) >= 0) {
            final StringBuilder result = new StringBuilder();
            for (int i = 0; i < queryString.length(); ++i) {
                final char c = queryString.charAt(i);
                boolean skip = false;
                for (char restricted : CHARS_RESTRICTED_IN_QUERY) {
                    if (c == restricted) {
                        skip = true;
                        break;
                    }
                }
                if (!skip) {
                    result.append(c);
                }
            }
            return result.toString();
        }
        return queryString;
    }

    protected int getCachedTermId(@NotNull final String term) {
        synchronized (_termsCache) {
            final Integer result = _termsCache.tryKey(term);
            // Returns -1 when the term is not cached.
            return result != null ? result : -1;
        }
    }

    protected void cacheTermId(@NotNull final String term, final int termId) {
        synchronized (_termsCache) {
            // An id already cached for the term is kept and the new one is ignored.
            if (_termsCache.getObject(term) == null) {
                _termsCache.cacheObject(term, termId);
            }
        }
    }

    protected void clearTermCache() {
        synchronized (_termsCache) {
            _termsCache.clear();
        }
    }

    @Nullable
    protected EntityId getCachedEntityId(final long docId) {
        synchronized (_entityIdCache) {
            // Returns null when the document id is not cached.
            return _entityIdCache.tryKey(docId);
        }
    }

    protected void cacheEntityId(final long docId, @NotNull EntityId id) {
        synchronized (_entityIdCache) {
            // As with term ids, the first entity id cached for a document id is kept.
            if (_entityIdCache.getObject(docId) == null) {
                _entityIdCache.cacheObject(docId, id);
            }
        }
    }

    protected void clearEntityIdCache() {
        synchronized (_entityIdCache) {
            _entityIdCache.clear();
        }
    }

    public abstract long getDocumentCount() throws Exception;

    public abstract void clearIndexImpl() throws Exception;

    public abstract void indexDocumentImpl(final @NotNull EntityId id) throws Exception;

    public abstract void deleteDocumentImpl(@NotNull final EntityId id) throws Exception;

    /**
     * With create set to false, callers in this class read a negative result as "not indexed".
     */
    public abstract long getDocId(@NotNull final EntityId id, final boolean create) throws Exception;

    @Nullable
    public abstract EntityId getEntityId(final long docId) throws Exception;

    @NotNull
    public abstract HitsIterable processQuery(@NotNull final Query query) throws Exception;

    private static final class QueryCacheKey {
        private final int _entityType;
        @NotNull
        private final String _queryString;
        private final int _hc;

        private QueryCacheKey(final int entityType, @NotNull final String queryString) {
            _entityType = entityType;
            _queryString = queryString;
            // The hash is taken from the lower-cased string plus the type id, matching the
            // case-insensitive equals, so ("Bug", 3) and ("bug", 3) collide and compare equal
            // while ("bug", -1) differs.
            _hc = _queryString.toLowerCase().hashCode() + _entityType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final QueryCacheKey that = (QueryCacheKey) o;
            return _queryString.equalsIgnoreCase(that._queryString) && _entityType == that._entityType;
        }

        @Override
        public int hashCode() {
            return _hc;
        }
    }

    /**
     * Writes info log message
     */
    public static void logInfo(String message, Object... parameters) {
        log.info(createMessage(message, parameters));
    }

    /**
     * When log level is debug writes log message
     */
    public static void logDebug(String message, Object... parameters) {
        // The message is built only when debug output is enabled, so callers pay no concatenation
        // cost otherwise.
        if (log.isDebugEnabled()) {
            log.debug(createMessage(message, parameters));
        }
    }

    /**
     * Writes error message and exception (if possible)
     */
    public static void logError(String message, Throwable e) {
        // With a null throwable only the message is written, as searchFor does.
        if (e != null ) {
            log.error(message, e);
        } else {
            log.error(message);
        }
    }


    private static String createMessage(String message, Object... parameters) {
        StringBuilder msg = new StringBuilder();
        msg.append(message);
        // Parameters are appended with no separator, so ("Queries cache hit rate: ", 50.0, "%")
        // yields "Queries cache hit rate: 50.0%".
        for (Object parameter : parameters) {
            msg.append(parameter);
        }
        return msg.toString();
    }
}
