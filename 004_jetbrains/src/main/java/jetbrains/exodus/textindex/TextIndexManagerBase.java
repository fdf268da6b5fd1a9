/*
 * Runs full-text indexing on one named job-processor thread and keeps a version record in an
 * internal settings store inside a contextual environment, which it wipes and rewrites when the
 * recorded version no longer matches. Public calls such as indexing, deletion, clearing and
 * reindexing build job objects with this manager. The overridden push either holds indexing jobs
 * in a pending priority queue while suspended or wraps them in the transactional decorator job.
 * Around each job the processor hooks open one long-lived write transaction and flush it when few
 * jobs remain or enough time has passed. Searching preprocesses the query text, parses it with
 * Lucene, caches the result and leaves the actual lookup to subclasses.
 */
package jetbrains.exodus.textindex;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.dataStructures.SoftObjectCache;
import jetbrains.exodus.core.dataStructures.StablePriorityQueue;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;
import jetbrains.exodus.core.execution.LatchJob;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.textindex.Settings;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.impl.iterate.EntitiesOfTypeIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.database.persistence.ContextualEnvironment;
import jetbrains.exodus.database.persistence.Store;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import jetbrains.exodus.database.persistence.Transaction;
import jetbrains.exodus.database.persistence.TransactionalComputable;
import jetbrains.exodus.database.persistence.TransactionalExecutable;
import jetbrains.exodus.exceptions.ExodusException;
import jetbrains.exodus.textindex.analyzing.GenericAnalyzer;
import jetbrains.exodus.textindex.async.AddDocumentJob;
import jetbrains.exodus.textindex.async.ClearIndexJob;
import jetbrains.exodus.textindex.async.DeleteDocumentJob;
import jetbrains.exodus.textindex.async.IndexingJob;
import jetbrains.exodus.textindex.async.QueueDeletionOfObsoleteDocuments;
import jetbrains.exodus.textindex.async.QueueUnindexedDocumentsJob;
import jetbrains.exodus.textindex.async.ReindexJob;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the index storage through the abstract methods; this base owns the thread,
 * suspension, the write-transaction lifecycle, query parsing and analyzer language settings.
 */
public abstract class TextIndexManagerBase extends DelegatingJobProcessor<ThreadJobProcessor> implements TextIndexManager {

    /**
     * The logger is keyed on the interface class, not on this base or its subclasses.
     */
    public static final Log log = LogFactory.getLog(TextIndexManager.class);

    /**
     * Passed to every QueryParser built in getQuery.
     */
    public static final Version LUCENE_VERSION = Version.LUCENE_35;

    /**
     * Stored under TEXT_INDEX_VERSION_INTERNAL; shouldRebuild demands an exact match, so changing
     * this number wipes the environment on the next start.
     */
    private static final int INTERNAL_VERSION = 2;
    private static final int QUERY_CACHE_SIZE = 1024;
    /**
     * Compared against differences of System.currentTimeMillis, so this is 10000 milliseconds,
     * that is ten seconds between forced commits.
     */
    private static final int TICKS_BETWEEN_COMMITS = 10000;

    /**
     * Key passed to ThreadJobProcessorPool.getOrCreateJobProcessor to obtain the processor this
     * class delegates to.
     */
    @NotNull
    @NonNls
    public static final String TEXT_INDEX_MANAGER_THREAD_NAME = "TextIndexManager";

    @NotNull
    @NonNls
    private static final String TEXT_INDEX_VERSION = "Text Index Version";
    @NotNull
    @NonNls
    private static final String TEXT_INDEX_VERSION_INTERNAL = "Text Index Version Internal";
    /**
     * System property; when it reads true, shouldRebuild skips every version check and returns
     * false.
     */
    @NotNull
    @NonNls
    private static final String IGNORE_VERSION_SETTING = "jetbrains.dnq.textIndex.ignoreVersion";
    /**
     * System property read once in the constructor to set the initial suspended state.
     */
    @NotNull
    @NonNls
    private static final String START_SUSPENDED_SETTING = "jetbrains.dnq.textIndex.startSuspended";
    /**
     * Name of the store inside the environment that holds the two version entries.
     */
    @NotNull
    @NonNls
    private static final String INTERNAL_SETTINGS = "----internal.settings----";
    /**
     * Field searched by the one- and two-argument searchFor overloads.
     */
    @NotNull
    @NonNls
    public static final String ENTIRE_DOCUMENT_FIELD = "entire_doc";

    /**
     * Shared unmodifiable list returned by getOffsets for empty input, so callers must not add to
     * the result in that case.
     */
    private static final List<int[]> EMPTY_OFFSETS = Collections.unmodifiableList(Collections.<int[]>emptyList());

    @NotNull
    protected final TextIndexMetaData textIndexMetaData;

    @NotNull
    protected final PersistentEntityStoreImpl store;

    @NotNull
    protected final TransientEntityStore transientStore;

    @NotNull
    protected final DecoratorJob transactionalDecoratorJob;

    @NotNull
    protected final ContextualEnvironment environment;

    /**
     * Not final because initSettings assigns it, both from the constructor and after a rebuild.
     */
    @NotNull
    protected Store internalSettings;

    /**
     * Sleep before processing the next job if the queue was empty before.
     */
    private boolean queueWasEmpty;

    /**
     * Holds indexing jobs pushed while isSuspended is true.
     */
    private final StablePriorityQueue<Priority, IndexingJob> pendingIndexingJobs;

    /**
     * Guarded by the pendingIndexingJobs monitor in every method except the constructor; push
     * reads it under that lock to decide whether an indexing job is held back.
     */
    private boolean isSuspended;

    /**
     * Query cache
     */
    @NotNull
    protected final SoftObjectCache<QueryCacheKey, Query> queriesCache;

    // transaction and GC lock

    private Transaction writeIndexTxn;
    /**
     * Wall-clock milliseconds of the last successful commit; starting at zero makes the first time
     * check in afterProcessingJobInternal exceed the limit, so the first processed job always
     * commits.
     */
    private long lastCommitTicks;

    // analyzer settings

    private boolean stemRussian;
    /**
     * Each stem flag records whether its language has been added to both analyzers; all start
     * false and change only through the matching setter.
     */
    private boolean stemGerman;
    private boolean stemFrench;
    private boolean stemSpanish;
    private boolean stemPortuguese;
    private boolean stemItalian;
    private boolean stemDutch;
    private boolean stemFinnish;
    private boolean stemSwedish;
    private boolean stemNorwegian;
    private boolean stemDanish;
    private boolean stemCzech;
    private boolean stemGreek;
    private boolean stemLatvian;
    private boolean stemArabic;

    /**
     * queryAnalyzer tokenizes query strings in getQuery and getOffsets; textAnalyzer, built with
     * the true flag, tokenizes the document text in getOffsets.
     */
    private final GenericAnalyzer queryAnalyzer;
    private final GenericAnalyzer textAnalyzer;

    protected TextIndexManagerBase(@NotNull final ContextualEnvironment environment,
                                   @NotNull final TextIndexMetaData metaData,
                                   @NotNull PersistentEntityStoreImpl store,
                                   @NotNull final TransientEntityStore transientStore,
                                   @NotNull final DecoratorJob transactionalDecoratorJob) {
        // All work of this manager runs on the pooled processor obtained for
        // TEXT_INDEX_MANAGER_THREAD_NAME.
        super(ThreadJobProcessorPool.getOrCreateJobProcessor(TEXT_INDEX_MANAGER_THREAD_NAME));
        this.environment = environment;
        this.textIndexMetaData = metaData;
        this.store = store;
        this.transientStore = transientStore;
        this.transactionalDecoratorJob = transactionalDecoratorJob;
        // True at start, so the first job processed sleeps one second in
        // beforeProcessingJobInternal.
        this.queueWasEmpty = true;
        this.pendingIndexingJobs = new StablePriorityQueue<Priority, IndexingJob>();
        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case.
        this.isSuspended = Boolean.getBoolean(START_SUSPENDED_SETTING);
        this.queriesCache = new SoftObjectCache<QueryCacheKey, Query>(QUERY_CACHE_SIZE);
        this.queryAnalyzer = new GenericAnalyzer();
        this.textAnalyzer = new GenericAnalyzer(true);
        this.writeIndexTxn = null;
        this.lastCommitTicks = 0L;
        // The store is opened with the create flag false, and the null check below treats a null
        // result as a store that does not exist yet.
        final Store settings = environment.computeInTransaction(new TransactionalComputable<Store>() {
            @Override
            public Store compute(@NotNull Transaction txn) {
                return environment.openStore(INTERNAL_SETTINGS, StoreConfiguration.WITHOUT_DUPLICATES, txn, false);
            }
        });
        if (settings == null) {
            initSettings();
        } else {
            this.internalSettings = settings;
            // A mismatched version closes the store and clears the whole environment, index data
            // included, before writing fresh version entries, so the index then starts empty.
            if (shouldRebuild()) {
                settings.close();
                environment.clear();
                initSettings();
            }
        }
    }

    // open the settings store and write internal settings to it
    protected void initSettings() {
        // Opens the settings store with the create flag true inside its own transaction, then
        // writes the external version label and INTERNAL_VERSION outside that transaction through
        // Settings.
        environment.executeInTransaction(new TransactionalExecutable() {
            public void execute(@NotNull Transaction txn) {
                internalSettings = environment.openStore(INTERNAL_SETTINGS, StoreConfiguration.WITHOUT_DUPLICATES, txn, true);
            }
        });
        Settings.set(internalSettings, TEXT_INDEX_VERSION, textIndexMetaData.getVersionLabel());
        Settings.set(internalSettings, TEXT_INDEX_VERSION_INTERNAL, Integer.toString(INTERNAL_VERSION));
    }

    /**
     * Returns true when the stored label is missing or differs ignoring case, or when the internal
     * version is missing, unparsable or not equal to INTERNAL_VERSION; a stored label matching
     * getVersionLabel plus a stored "2" gives false.
     */
    protected boolean shouldRebuild() {
        if (!Boolean.getBoolean(IGNORE_VERSION_SETTING)) {
            String version = Settings.get(internalSettings, TEXT_INDEX_VERSION);
            if (version == null || !version.equalsIgnoreCase(textIndexMetaData.getVersionLabel())) {
                return true;
            }
            int currentInternalVersion = -1;
            try {
                // A missing entry makes Integer.parseInt(null) throw NumberFormatException,
                // leaving -1 and forcing a rebuild.
                currentInternalVersion = Integer.parseInt(Settings.<String>get(internalSettings, TEXT_INDEX_VERSION_INTERNAL));
            } catch (NumberFormatException ignore) {
            }
            if (currentInternalVersion != INTERNAL_VERSION) {
                return true;
            }
        }
        return false;
    }

    public void init() {
        // The handler is installed before start so that failures in the first jobs are logged; it
        // only logs and does not rethrow.
        setExceptionHandler(new JobProcessorExceptionHandler() {
            @Override
            public void handle(JobProcessor processor, Job job, Throwable t) {
                log.error(t.getLocalizedMessage(), t);
            }
        });
        start();

        // maybe we have some entities yet not indexed
        queueUnindexedDocuments();
        // check and delete not existing entities
        new QueueDeletionOfObsoleteDocuments(TextIndexManagerBase.this);
        log.debug("Inited successfully.");
    }

    public void close() {
        // Closes the settings store before the environment that owns it.
        internalSettings.close();
        environment.close();
    }

    public long getStoreSize() {
        return environment.getDiskUsage();
    }

    /**
     * Clearing, reindexing and queueing unindexed documents each only construct a job object with
     * this manager; no index work happens inline here.
     */
    public void clearIndex() {
        new ClearIndexJob(this);
    }

    public void reindex() {
        new ReindexJob(this);
    }

    public void queueUnindexedDocuments() {
        new QueueUnindexedDocumentsJob(this);
    }

    @Override
    public void indexDocument(@NotNull final EntityId id, final boolean forceReindexing) {
        try {
            // forceReindexing skips the isIndexed lookup; any exception from that lookup or from
            // creating the job, checked or not, is wrapped in a RuntimeException.
            if (forceReindexing || !isIndexed(id)) {
                new AddDocumentJob(this, id);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteDocument(@NotNull final EntityId id) {
        try {
            new DeleteDocumentJob(this, id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public EntityIterable searchFor(@Nullable final String queryString) {
        return searchFor(queryString, null);
    }

    @Override
    @NotNull
    public EntityIterable searchFor(@Nullable final String queryString, @Nullable final String entityType) {
        return searchFor(queryString, entityType, ENTIRE_DOCUMENT_FIELD);
    }

    @Override
    @NotNull
    public EntityIterable searchFor(@Nullable final String queryString, @Nullable final String entityType, @NotNull final String field) {
        // Null or empty query text returns EMPTY without touching the store.
        if (queryString != null && queryString.length() > 0) {
            try {
                // A null type becomes -1, which getSearchResults receives as the type id and which
                // also keeps the branch below from listing a whole type.
                int entityTypeId = entityType == null ? -1 : store.getEntityTypeId(entityType, false);

                Query query = getQuery(queryString, field, entityTypeId);
                // When a type was resolved and the parsed query prints as empty text, every entity
                // of that type is returned instead of running an empty search.
                if (!StringUtils.isEmpty(query.toString()) || entityTypeId < 0) {
                    return getSearchResults(query, entityTypeId);
                } else {
                    return new EntitiesOfTypeIterable(store.getAndCheckCurrentTransaction(), store, entityTypeId);
                }
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
                // catchException always throws, so after logging the failure propagates to the
                // caller and EMPTY is reached only for empty input.
                catchException(e);
            }
        }
        return EntityIterableBase.EMPTY;
    }

    public int pendingDocs() {
        // Read outside the lock, so the sum is a snapshot that may be stale by the time it
        // returns.
        int pendingJobs = pendingJobs();
        synchronized (pendingIndexingJobs) {
            return pendingIndexingJobs.size() + pendingJobs;
        }
    }

    public void waitForPendingDocs() {
        // The latch job does nothing but release itself; queued at lowest priority, it is reached
        // only after queued jobs of higher priority, and 1000 is handed to waitForLatchJob as
        // given.
        waitForLatchJob(new LatchJob() {
            protected void execute() throws Throwable {
                release();
            }
        }, 1000, Priority.lowest);
    }

    public void suspendIndexing() {
        // On the indexer thread the commit runs at once, since a queued job could not run until
        // the current one returns; from other threads a highest-priority job commits on that
        // thread.
        if (delegate.isCurrentThread()) {
            // we are in Indexer thread
            commit();
        } else {
            // This job is not an IndexingJob, so push sends it straight to the base processor even
            // after the flag below is set.
            new Job(this, Priority.highest) {
                @Override
                protected void execute() throws Throwable {
                    commit();
                }
            };
        }
        // Only jobs pushed after this point are held back; indexing jobs already in the processor
        // queue still run.
        synchronized (pendingIndexingJobs) {
            isSuspended = true;
        }
    }

    public void resumeIndexing() {
        Pair<Priority, IndexingJob> pair;
        synchronized (pendingIndexingJobs) {
            isSuspended = false;
            // Jobs are re-pushed in priority order; each is peeked, pushed and only then popped,
            // and since isSuspended is already false push sends it through the decorator instead
            // of back into this queue.
            while ((pair = pendingIndexingJobs.peekPair()) != null) {
                push(pair.getSecond(), pair.getFirst());
                pendingIndexingJobs.pop();
            }
        }
    }

    public boolean isSuspended() {
        synchronized (pendingIndexingJobs) {
            return isSuspended;
        }
    }

    @NotNull
    public List<int[]> getOffsets(@NotNull final String text, @NotNull final String query) {
        // Empty text or query yields the shared unmodifiable EMPTY_OFFSETS; any other input gets a
        // new ArrayList even when nothing matches.
        if (text.length() == 0 || query.length() == 0) {
            return EMPTY_OFFSETS;
        }
        final List<int[]> result = new ArrayList<int[]>();

        // Terms from the query analyzer form a set, so each matching text token is checked once in
        // constant time regardless of how often it occurs in the query.
        final Set<String> words = new HashSet<String>();
        try {
            final TokenStream queryStream = queryAnalyzer.tokenStream("", new StringReader(query));
            try {
                while (queryStream.incrementToken()) {
                    words.add(queryStream.getAttribute(CharTermAttribute.class).toString());
                }
            } finally {
                queryStream.close();
            }

            // The text uses textAnalyzer, so a match needs the query term and the text term to
            // come out identical from their two analyzers.
            final TokenStream textStream = textAnalyzer.reusableTokenStream("", new StringReader(text));

            try {
                while (textStream.incrementToken()) {
                    final String term = textStream.getAttribute(CharTermAttribute.class).toString();
                    if (words.contains(term)) {
                        final OffsetAttribute offset = textStream.getAttribute(OffsetAttribute.class);
                        // Each entry is the token's start and end character offsets in text; for
                        // text "a run" and a token "run" kept unchanged by both analyzers the
                        // entry is {2, 5}.
                        result.add(new int[] {offset.startOffset(), offset.endOffset()});
                    }
                }
            } finally {
                textStream.close();
            }
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), null);
            // Unchecked exceptions are rethrown as they are and checked ones are wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }

        return result;
    }

    public boolean getUseRussianStemmer() {
        return stemRussian;
    }

    /**
     * The setters act only on a real change; the analyzers are updated before the flag, so if
     * addRemoveAnalyzerLanguage throws, the flag keeps its old value.
     */
    public void setUseRussianStemmer(final boolean stemming) {
        if (stemRussian != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Russian");
            stemRussian = stemming;
        }
    }

    public boolean getUseGermanStemmer() {
        return stemGerman;
    }

    public void setUseGermanStemmer(final boolean stemming) {
        if (stemGerman != stemming) {
            addRemoveAnalyzerLanguage(stemming, "German");
            stemGerman = stemming;
        }
    }

    public boolean getUseFrenchStemmer() {
        return stemFrench;
    }

    public void setUseFrenchStemmer(final boolean stemming) {
        if (stemFrench != stemming) {
            addRemoveAnalyzerLanguage(stemming, "French");
            stemFrench = stemming;
        }
    }

    public boolean getUseSpanishStemmer() {
        return stemSpanish;
    }

    public void setUseSpanishStemmer(final boolean stemming) {
        if (stemSpanish != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Spanish");
            stemSpanish = stemming;
        }
    }

    public boolean getUsePortugueseStemmer() {
        return stemPortuguese;
    }

    public void setUsePortugueseStemmer(final boolean stemming) {
        if (stemPortuguese != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Portuguese");
            stemPortuguese = stemming;
        }
    }

    public boolean getUseItalianStemmer() {
        return stemItalian;
    }

    public void setUseItalianStemmer(final boolean stemming) {
        if (stemItalian != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Italian");
            stemItalian = stemming;
        }
    }

    public boolean getUseDutchStemmer() {
        return stemDutch;
    }

    public void setUseDutchStemmer(final boolean stemming) {
        if (stemDutch != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Dutch");
            stemDutch = stemming;
        }
    }

    public boolean getUseFinnishStemmer() {
        return stemFinnish;
    }

    public void setUseFinishStemmer(final boolean stemming) {
        if (stemFinnish != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Finnish");
            stemFinnish = stemming;
        }
    }

    public boolean getUseSwedishStemmer() {
        return stemSwedish;
    }

    public void setUseSwedishStemmer(final boolean stemming) {
        if (stemSwedish != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Swedish");
            stemSwedish = stemming;
        }
    }

    public boolean getUseNorwegianStemmer() {
        return stemNorwegian;
    }

    public void setUseNorwegianStemmer(final boolean stemming) {
        if (stemNorwegian != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Norwegian");
            stemNorwegian = stemming;
        }
    }

    public boolean getUseDanishStemmer() {
        return stemDanish;
    }

    public void setUseDanishStemmer(final boolean stemming) {
        if (stemDanish != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Danish");
            stemDanish = stemming;
        }
    }

    public boolean getUseCzechStemmer() {
        return stemCzech;
    }

    public void setUseCzechStemmer(final boolean stemming) {
        if (stemCzech != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Czech");
            stemCzech = stemming;
        }
    }

    public boolean getUseGreekStemmer() {
        return stemGreek;
    }

    public void setUseGreekStemmer(final boolean stemming) {
        if (stemGreek != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Greek");
            stemGreek = stemming;
        }
    }

    public boolean getUseLatvianStemmer() {
        return stemLatvian;
    }

    public void setUseLatvianStemmer(final boolean stemming) {
        if (stemLatvian != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Latvian");
            stemLatvian = stemming;
        }
    }

    public boolean getUseArabicStemmer() {
        return stemArabic;
    }

    public void setUseArabicStemmer(final boolean stemming) {
        if (stemArabic != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Arabic");
            stemArabic = stemming;
        }
    }

    @NotNull
    public TextIndexMetaData getMetaData() {
        return textIndexMetaData;
    }

    public TextIndexEntityMetaData getEntityMetaData(@NotNull Entity entity) {
        final TextIndexMetaData metaData = getMetaData();
        final String entityType = entity.getType();
        // An entity type without metadata throws instead of returning null, so callers always
        // receive non-null metadata.
        final TextIndexEntityMetaData entityMetaData = metaData.getEntityMetaData(entityType);
        if (entityMetaData == null) {
            throw new RuntimeException("No text index metadata for entity type " + entityType);
        }
        return entityMetaData;
    }

    public PersistentEntityStoreImpl getPersistentStore() {
        return store;
    }

    @NotNull
    public TransientEntityStore getTransientStore() {
        return transientStore;
    }

    public GenericAnalyzer getQueryAnalyzer() {
        return queryAnalyzer;
    }

    public GenericAnalyzer getTextAnalyzer() {
        return textAnalyzer;
    }

    @Override
    protected boolean push(final Job job, final Priority priority) {
        // Non-indexing jobs, such as the commit job from suspendIndexing, bypass suspension
        // entirely.
        if (!(job instanceof IndexingJob)) {
            return super.push(job, priority);
        }
        final IndexingJob indexingJob = (IndexingJob) job;
        synchronized (pendingIndexingJobs) {
            if (isSuspended) {
                // While suspended the job is held back and counted as queued when the queue's push
                // returns null.
                return pendingIndexingJobs.push(priority, indexingJob) == null;
            }
        }
        // The static type IndexingJob selects the private overload below, so this call wraps the
        // job rather than recursing into this method.
        return push(indexingJob, priority);
    }

    private boolean push(final IndexingJob job, final Priority priority) {
        // The job runs inside a decorator built by transactionalDecoratorJob, and the queued
        // result comes from that decorator.
        return transactionalDecoratorJob.newDecoratorJob(job, priority).wasQueued();
    }

    public void beforeProcessingJobInternal() {
        // Set by afterProcessingJobInternal when the queue was empty after the previous job; the
        // one-second pause comes before opening the write transaction.
        if (queueWasEmpty) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error(e.getLocalizedMessage(), e);
            }
        }
        beginWriteIndexTransaction();
    }

    public void afterProcessingJobInternal() {
        final int pendingJobs = pendingJobs();
        // Commits when fewer than three jobs are pending or more than ten seconds passed since the
        // last commit; with 50 pending and a commit 4000 ms ago the transaction stays open for the
        // next job.
        if (pendingJobs < 3 || System.currentTimeMillis() - lastCommitTicks > TICKS_BETWEEN_COMMITS) {
            commit();
        }
        // Uses the count taken before the commit, so a job arriving during the commit does not
        // change this flag.
        queueWasEmpty = pendingJobs == 0;
    }

    @Override
    protected void processorStarted() {
        super.processorStarted();
        // Commit does nothing when no write transaction is open, so these calls only flush work
        // left open at the start or end of the processor.
        commit();
    }

    @Override
    protected void processorFinished() {
        super.processorFinished();
        commit();
    }

    public final void clearIndexImpl()
            throws Exception {
        // Pending writes are committed first, so doClearIndex runs with no open write transaction.
        commit();
        doClearIndex();
    }

    public Transaction beginTransaction() {
        return environment.beginTransaction();
    }

    public String getLocation() {
        return environment.getLocation();
    }

    public abstract long totalDocs();

    protected abstract void doClearIndex() throws Exception;

    public abstract void indexDocumentImpl(@NotNull final Entity entity, @NotNull final TextIndexEntityMetaData entityMetaData) throws Exception;

    public abstract void deleteDocumentImpl(@NotNull final EntityId id) throws Exception;

    public abstract void queueDeletionOfObsoleteDocuments(@NotNull final StoreTransaction txn) throws Exception;

    protected abstract boolean isIndexed(@NotNull final EntityId id)
            throws Exception;

    /**
     * beforeCommit and afterCommit bracket the flush of the write transaction in commit.
     */
    protected abstract void beforeCommit()
            throws Exception;

    protected abstract void afterCommit()
            throws Exception;

    /**
     * entityTypeId is -1 when searchFor was called without a type.
     */
    protected abstract EntityIterable getSearchResults(@NotNull final Query query, final int entityTypeId)
            throws IOException;

    /**
     * Never returns normally: unchecked exceptions are rethrown as they are and checked ones are
     * wrapped.
     */
    public static void catchException(@NotNull final Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new RuntimeException(e);
    }

    protected Query getQuery(@NotNull final String queryString,
                             @NotNull final String field,
                             final int entityTypeId) {

        final String preProcessedQueryStr = preProcessQueryString(queryString);
        Query query;

        // The key uses the preprocessed string, and QueryCacheKey ignores case, so "Foo" and "foo"
        // share one cached Query.
        final QueryCacheKey cacheKey = new QueryCacheKey(entityTypeId, preProcessedQueryStr, field);
        synchronized (queriesCache) {
            query = queriesCache.tryKey(cacheKey);
        }
        if (query == null) {
            final QueryParser queryParser = new QueryParser(LUCENE_VERSION, field, queryAnalyzer);
            // Leading wildcards are allowed and terms default to AND, so "a b" requires both
            // terms.
            queryParser.setAllowLeadingWildcard(true);
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            try {
                query = queryParser.parse(preProcessedQueryStr);
                // Prefix or wildcard results are parsed again with dots, or else underscores,
                // turned into spaces; for example "foo.ba*" becomes "foo ba*", splitting it into
                // separate terms.
                if (query instanceof PrefixQuery || query instanceof WildcardQuery) {
                    // reparse with dots or underscores treated as separators
                    if (preProcessedQueryStr.indexOf('.') >= 0) {
                        query = queryParser.parse(preProcessedQueryStr.replace('.', ' '));
                    } else if (preProcessedQueryStr.indexOf('_') >= 0) {
                        query = queryParser.parse(preProcessedQueryStr.replace('_', ' '));
                    }
                }
            } catch (ParseException e) {
                // if the string contains special symbols ()[]: strip them and retry
                if (preProcessedQueryStr.indexOf('(') >= 0 || preProcessedQueryStr.indexOf(')') >= 0 ||
                        preProcessedQueryStr.indexOf(':') >= 0 || preProcessedQueryStr.indexOf('[') >= 0 ||
                        preProcessedQueryStr.indexOf(']') >= 0) {
                    final String modifiedQueryStr = preProcessedQueryStr.replace('(', ' ').replace(')', ' ')
                            .replace(':', ' ').replace('[', ' ').replace(']', ' ');
                    // The stripped string goes through preprocessing, parsing and caching again in
                    // the recursive call, and its Query is cached under its own key, not this one.
                    return getQuery(modifiedQueryStr, field, entityTypeId);
                } else {
                    log.info("Failed to parse: " + preProcessedQueryStr, e);
                    // Other unparsable text becomes a single literal term on the field,
                    // unanalyzed.
                    query = new TermQuery(new Term(field, preProcessedQueryStr));
                }
            }
            synchronized (queriesCache) {
                // Another thread may have cached the same key between the lookup and this point;
                // the first stored Query is kept.
                if (queriesCache.getObject(cacheKey) == null) {
                    queriesCache.cacheObject(cacheKey, query);
                }
            }
        }
        return query;
    }

    protected void beginWriteIndexTransaction() {
        // At most one write transaction is open at a time; GC is suspended before it begins, and
        // commit resumes GC when the transaction is released.
        if (writeIndexTxn == null) {
            try {
                environment.suspendGC();
                writeIndexTxn = beginTransaction();
            } catch (Exception e) {
                log.error("Failed to begin transaction", e);
                throw ExodusException.toExodusException(e);
            }
        }
    }

    private void commit() {
        // With no open transaction this returns at once, which is why the processor start and
        // finish hooks can call it unconditionally.
        final Transaction txn = writeIndexTxn;
        if (txn == null) {
            return;
        }
        try {
            try {
                beforeCommit();
                txn.flush();
                afterCommit();
                // Updated only after a successful flush and afterCommit, so a failed commit leaves
                // the old time and the next job's time check still sees it as overdue.
                lastCommitTicks = System.currentTimeMillis();
            } catch (Exception e) {
                throw ExodusException.toExodusException(e);
            } finally {
                // Abort runs whether flush succeeded or not, ending the transaction in both cases.
                txn.abort();
            }
        } finally {
            // The field is cleared and GC resumed even on failure, so the next job opens a fresh
            // transaction.
            writeIndexTxn = null;
            environment.resumeGC();
        }
    }

    private void addRemoveAnalyzerLanguage(final boolean stemming, @NotNull final String language) {
        // Both analyzers change together so query and text tokens stay stemmed the same way and
        // getOffsets can still match them.
        if (stemming) {
            queryAnalyzer.addLanguage(language);
            textAnalyzer.addLanguage(language);
        } else {
            queryAnalyzer.removeLanguage(language);
            textAnalyzer.removeLanguage(language);
        }
    }

    private static String preProcessQueryString(@NotNull final String queryString) {
        // Exclamation marks become spaces and backslashes become slashes before any other
        // handling.
        String result = queryString.replace('!', ' ');
        result = result.replace('\\', '/');
        // Without a double quote, one trailing colon is dropped, and text containing '?' or ':' is
        // rewritten as three alternatives: the original, a quoted phrase with colons as spaces,
        // and a group with both as spaces; "a:b" becomes "(a:b) || \"a b\" || (a b)".
        if (result.indexOf('"') < 0) {
            final int length = result.length();
            if (length > 0 && result.charAt(length - 1) == ':') {
                result = result.substring(0, length - 1);
            }
            if (result.indexOf('?') >= 0 || result.indexOf(':') >= 0) {
                final String withoutColon = result.replace(':', ' ');
                result = '(' + result + ") || \"" + withoutColon + "\" || (" + withoutColon.replace('?', ' ') + ')';
            }
        } else {
            // Inside quoted text colons only become spaces.
            result = result.replace(':', ' ');
        }
        return result;
    }

    /**
     * Equality needs the same type id and the same query string and field ignoring case; the hash
     * is computed once from the lowercased strings plus the type id.
     */
    private static final class QueryCacheKey {
        private final int entityType;
        @NotNull
        private final String queryString;
        @NotNull
        private final String field;
        private final int hc;

        private QueryCacheKey(final int entityType, @NotNull final String queryString, @NotNull final String field) {
            this.entityType = entityType;
            this.queryString = queryString;
            this.field = field;
            hc = queryString.toLowerCase().hashCode() + field.toLowerCase().hashCode() + this.entityType;
        }

        @Override
        public boolean equals(final Object o) {
            final QueryCacheKey that = (QueryCacheKey) o;
            return entityType == that.entityType &&
                    queryString.equalsIgnoreCase(that.queryString) &&
                    field.equalsIgnoreCase(that.field);
        }

        @Override
        public int hashCode() {
            return hc;
        }
    }
}
