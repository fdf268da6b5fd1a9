/*
 * Maintains a full-text index of store entities and runs all index writes on one shared, named job
 * thread. Jobs enter through push: ordinary jobs go straight to the base processor, while indexing
 * jobs are either parked in pendingIndexingJobs when indexing is suspended or wrapped by the
 * transactional decorator job. Writes accumulate in one environment transaction.
 * beginWriteIndexTransaction opens it before each job, and commit flushes it after jobs, on
 * processor start and finish, on suspend and before clearing. Searches preprocess the query
 * string, parse it with Lucene's QueryParser, cache the parsed query and leave result lookup to
 * subclasses. On construction the stored version labels are checked, and a mismatch wipes the
 * environment.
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
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.Settings;
import jetbrains.exodus.database.StoreTransaction;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.impl.iterate.EntitiesOfTypeIterable;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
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

public abstract class TextIndexManagerBase
		extends DelegatingJobProcessor<ThreadJobProcessor>
		implements TextIndexManager {
	public static final Log log = LogFactory.getLog(TextIndexManager.class);

	/**
	 * Passed to every QueryParser built in getQuery.
	 */
	public static final Version LUCENE_VERSION = Version.LUCENE_35;

	/**
	 * Stored under TEXT_INDEX_VERSION_INTERNAL; a stored value other than 2 makes shouldRebuild
	 * return true, which clears the whole environment.
	 */
	private final static int INTERNAL_VERSION = 2;
	/**
	 * Capacity handed to the SoftObjectCache of parsed queries.
	 */
	private static final int QUERY_CACHE_SIZE = 1024;
	/**
	 * In milliseconds, compared with a difference of System.currentTimeMillis values: while jobs
	 * keep arriving, a commit happens at least once every 10,000 ms.
	 */
	private static final int TICKS_BETWEEN_COMMITS = 10 * 1000;

	@NotNull
	@NonNls
	public static final String TEXT_INDEX_MANAGER_THREAD_NAME = "TextIndexManager";

	@NotNull
	@NonNls
	private static final String TEXT_INDEX_VERSION = "Text Index Version";
	@NotNull
	@NonNls
	private static final String TEXT_INDEX_VERSION_INTERNAL = "Text Index Version Internal";
	@NotNull
	@NonNls
	private static final String IGNORE_VERSION_SETTING = "jetbrains.dnq.textIndex.ignoreVersion";
	@NotNull
	@NonNls
	private static final String START_SUSPENDED_SETTING = "jetbrains.dnq.textIndex.startSuspended";
	@NotNull
	@NonNls
	private static final String INTERNAL_SETTINGS = "----internal.settings----";
	@NotNull
	@NonNls
	public static final String ENTIRE_DOCUMENT_FIELD = "entire_doc";

	/**
	 * Shared immutable empty list returned by getOffsets for empty input, so callers must not add
	 * to the result in that case.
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
	 * Set in the constructor, either from the existing store or by initSettings, and closed by
	 * close.
	 */
	@NotNull
	protected Store internalSettings;

	/**
	 * True when the previous job finished with nothing pending, and initially true; it makes the
	 * next job sleep one second before opening a transaction.
	 */
	private boolean queueWasEmpty;
	/**
	 * Holds indexing jobs with their priorities while suspended; its monitor also guards
	 * isSuspended.
	 */
	private final StablePriorityQueue<Priority, IndexingJob> pendingIndexingJobs;
	private boolean isSuspended;

	@NotNull
	protected final SoftObjectCache<QueryCacheKey, Query> queriesCache;

	/**
	 * The open write transaction, or null. Only beginWriteIndexTransaction sets it and only commit
	 * clears it, both on the job thread.
	 */
	private Transaction writeIndexTxn;
	/**
	 * Time of the last successful flush; 0 until then, so the first time check in
	 * afterProcessingJobInternal always passes.
	 */
	private long lastCommitTicks;
 	/**
 	 * Each stem flag records whether its language has been added to both analyzers; change them
 	 * only through the setters so flags and analyzers stay in step.
 	 */
 	private boolean stemRussian;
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
	private final GenericAnalyzer queryAnalyzer;
	private final GenericAnalyzer textAnalyzer;

	protected TextIndexManagerBase(@NotNull final ContextualEnvironment environment,
								   @NotNull final TextIndexMetaData metaData,
								   @NotNull final PersistentEntityStoreImpl store,
								   @NotNull final TransientEntityStore transientStore,
								   @NotNull final DecoratorJob transactionalDecoratorJob) {
		// All job execution is delegated to the pool processor registered under
		// TEXT_INDEX_MANAGER_THREAD_NAME.
		super(ThreadJobProcessorPool.getOrCreateJobProcessor(TEXT_INDEX_MANAGER_THREAD_NAME));
		this.environment = environment;
		textIndexMetaData = metaData;
		this.store = store;
		this.transientStore = transientStore;
		this.transactionalDecoratorJob = transactionalDecoratorJob;

		queueWasEmpty = true;
		pendingIndexingJobs = new StablePriorityQueue<Priority, IndexingJob>();
		isSuspended = Boolean.getBoolean(START_SUSPENDED_SETTING);
		queriesCache = new SoftObjectCache<QueryCacheKey, Query>(QUERY_CACHE_SIZE);
		queryAnalyzer = new GenericAnalyzer();
		textAnalyzer = new GenericAnalyzer(true);
		writeIndexTxn = null;
		lastCommitTicks = 0;

		// Passing false here and true in initSettings splits the two cases: a null result sends
		// construction to initSettings.
		final Store settings = environment.computeInTransaction(new TransactionalComputable<Store>() {
			@Override
            public Store compute(@NotNull final Transaction txn) {
				return environment.openStore(INTERNAL_SETTINGS, StoreConfiguration.WITHOUT_DUPLICATES, txn, false);
			}
		});
		if (settings == null) {
			initSettings();
		} else {
			internalSettings = settings;
			// The settings store is closed before environment.clear() wipes the data, and then the
			// settings are recreated with the current versions, so the index restarts empty.
			if (shouldRebuild()) {
				settings.close();
				environment.clear();
				initSettings();
			}
		}
	}

	/**
	 * Opens or creates the settings store in its own transaction, then writes the metadata version
	 * label and INTERNAL_VERSION, which shouldRebuild compares on the next start.
	 */
	protected void initSettings() {
		environment.executeInTransaction(new TransactionalExecutable() {
			@Override
            public void execute(@NotNull final Transaction txn) {
				internalSettings = environment.openStore(INTERNAL_SETTINGS, StoreConfiguration.WITHOUT_DUPLICATES, txn, true);
			}
		});
		Settings.set(internalSettings, TEXT_INDEX_VERSION, textIndexMetaData.getVersionLabel());
		Settings.set(internalSettings, TEXT_INDEX_VERSION_INTERNAL, Integer.toString(INTERNAL_VERSION));
	}

	/**
	 * Returns true when the stored label is missing, differs from the metadata label ignoring
	 * case, or the internal version is not the integer 2. Example: stored "V1" with metadata label
	 * "v1" and internal "2" gives false; internal "abc" gives true.
	 */
	protected boolean shouldRebuild() {
		if (!Boolean.getBoolean(IGNORE_VERSION_SETTING)) {
			final String version = Settings.get(internalSettings, TEXT_INDEX_VERSION);
			if (version == null) {
				return true;
			}
			if (!version.equalsIgnoreCase(textIndexMetaData.getVersionLabel())) {
				return true;
			} else {
				// Stays -1 when the setting is absent or not numeric, because Integer.parseInt
				// throws NumberFormatException for null as well as for bad text.
				int currentInternalVersion = -1;
				try {
					currentInternalVersion = Integer.parseInt(Settings.get(internalSettings, TEXT_INDEX_VERSION_INTERNAL));
				} catch (NumberFormatException ignored) {
				}
				if (currentInternalVersion != INTERNAL_VERSION) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void init() {
		// Failures escaping any job are logged here instead of stopping the processor.
		setExceptionHandler(new JobProcessorExceptionHandler() {
			@Override
			public void handle(JobProcessor processor, Job job, Throwable t) {
				logError(t.getLocalizedMessage(), t);
			}
		});
		// The processor is started before the startup jobs are created, so they have a running
		// thread to execute on.
		start();
		queueUnindexedDocuments();
		//noinspection ConstantConditions
		new QueueDeletionOfObsoleteDocuments(this);
		logDebug("Inited successfully.");
	}

	@Override
	public void close() {
		// The settings store is closed before the environment that owns it.
		internalSettings.close();
		environment.close();
	}

	@Override
	public long getStoreSize() {
		return environment.getDiskUsage();
	}

	@Override
	public void clearIndex() {
		//noinspection ConstantConditions
		new ClearIndexJob(this);
	}

	public void reindex() {
		//noinspection ConstantConditions
		new ReindexJob(this);
	}

	@Override
	public void queueUnindexedDocuments() {
		//noinspection ConstantConditions
		new QueueUnindexedDocumentsJob(this);
	}

	@Override
	public void indexDocument(@NotNull final EntityId id, boolean forceReindexing) {
		try {
			// Without forceReindexing, an already indexed entity is skipped. Checked exceptions
			// from isIndexed or job creation are rethrown unchecked.
			if (forceReindexing || !isIndexed(id)) {
				//noinspection ConstantConditions
				new AddDocumentJob(this, id);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void deleteDocument(@NotNull final EntityId id) {
		try {
			//noinspection ConstantConditions
			new DeleteDocumentJob(this, id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@NotNull
	@Override
	public EntityIterable searchFor(@Nullable final String queryString) {
		return searchFor(queryString, null);
	}

	@NotNull
	@Override
	public EntityIterable searchFor(@Nullable final String queryString, @Nullable final String entityType) {
		return searchFor(queryString, entityType, ENTIRE_DOCUMENT_FIELD);
	}

	@NotNull
	@Override
	public EntityIterable searchFor(@Nullable final String queryString,
									@Nullable final String entityType,
									@NotNull final String field) {
		// Null or empty query strings yield EMPTY without parsing. entityTypeId is -1 when no type
		// is given.
		if (queryString != null && queryString.length() > 0) {
			try {
				final int entityTypeId = entityType == null ? -1 : store.getEntityTypeId(entityType, false);
				final Query query = getQuery(queryString, field, entityTypeId);
				// A query whose string form is empty, combined with a known type, returns every
				// entity of that type instead of running a search.
				if (StringUtils.isEmpty(query.toString()) && entityTypeId >= 0) {
					final StoreTransaction txn = store.getAndCheckCurrentTransaction();
					return EntitiesOfTypeIterable.create(txn, store, entityTypeId);
				} else {
					return getSearchResults(query, entityTypeId);
				}
			} catch (Exception e) {
				// catchException always throws, so the EMPTY return below is reached only for
				// empty input.
				logError(e.getLocalizedMessage(), e);
				catchException(e);
			}
		}
		return EntityIterableBase.EMPTY;
	}

	@Override
	public int pendingDocs() {
		// race conditions are possible here
		final int pendingJobs = pendingJobs();
		// The two counts are read at different moments, so the sum is approximate.
		final int pending;
		synchronized (pendingIndexingJobs) {
			pending = pendingIndexingJobs.size() + pendingJobs;
		}
		return pending;
	}

	@Override
	public void waitForPendingDocs() {
		// The latch job does nothing but release itself. It is queued at the lowest priority, so
		// the wait ends once the processor reaches it behind the jobs queued at higher priorities.
		waitForLatchJob(new LatchJob() {
			@Override
			protected void execute() throws Throwable {
				release();
			}
		}, 1000, Priority.lowest);
	}

	@Override
	public void suspendIndexing() {
		// commit must run on the job thread that owns writeIndexTxn, so from any other thread it
		// is queued at the highest priority. The flag is set afterwards, so already queued jobs
		// still run.
		if (delegate.isCurrentThread()) {
			commit();
		}
		else {
			new Job(TextIndexManagerBase.this, Priority.highest) {
				@Override
				protected void execute() throws Throwable {
					commit();
				}
			};
		}
		synchronized (pendingIndexingJobs) {
			isSuspended = true;
		}
	}

	@Override
	public void resumeIndexing() {
		synchronized (pendingIndexingJobs) {
			isSuspended = false;
			// pair.getSecond() is an IndexingJob, so this calls the private push overload, which
			// skips the suspension check. Each job is popped only after it has been pushed, and
			// jobs move in queue order.
			Pair<Priority, IndexingJob> pair;
			while ((pair = pendingIndexingJobs.peekPair()) != null) {
				push(pair.getSecond(), pair.getFirst());
				pendingIndexingJobs.pop();
			}
		}
	}

	@Override
	public boolean isSuspended() {
		synchronized (pendingIndexingJobs) {
			return isSuspended;
		}
	}

	@NotNull
	@Override
	public List<int[]> getOffsets(@NotNull final String text, @NotNull final String query) {
		// Returns the shared empty list when either string is empty.
		if (text.length() == 0 || query.length() == 0) {
			return EMPTY_OFFSETS;
		}
		final List<int[]> result = new ArrayList<int[]>();
		final Set<String> words = new HashSet<String>();
		try {
			// First pass: the query terms, as produced by the query analyzer, become a set of
			// words to look for.
			TokenStream ts = queryAnalyzer.tokenStream("", new StringReader(query));
			try {
				while (ts.incrementToken()) {
					words.add(ts.getAttribute(CharTermAttribute.class).toString());
				}
			} finally {
				ts.close();
			}

			ts = textAnalyzer.reusableTokenStream("", new StringReader(text));
			try {
				while (ts.incrementToken()) {
					final String s = ts.getAttribute(CharTermAttribute.class).toString();
					if (words.contains(s)) {
						final OffsetAttribute offset = ts.getAttribute(OffsetAttribute.class);
						result.add(new int[]{offset.startOffset(), offset.endOffset()});
					}
				}
			} finally {
				ts.close();
			}
			return result;
		} catch (Exception e) {
			// Logged without a stack trace, then rethrown as a RuntimeException.
			logError(e.getLocalizedMessage(), null);
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	@Override
	public boolean getUseRussianStemmer() {
		return stemRussian;
	}

	@Override
	public void setUseRussianStemmer(boolean stemming) {
		// The analyzers change only when the value changes, so repeated calls never add or remove
		// a language twice. Every setter below follows this pattern.
		if (stemRussian != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Russian");
			stemRussian = stemming;
		}
	}

	@Override
	public boolean getUseGermanStemmer() {
		return stemGerman;
	}

	@Override
	public void setUseGermanStemmer(boolean stemming) {
		if (stemGerman != stemming) {
			addRemoveAnalyzerLanguage(stemming, "German");
			stemGerman = stemming;
		}
	}

	@Override
	public boolean getUseFrenchStemmer() {
		return stemFrench;
	}

	@Override
	public void setUseFrenchStemmer(boolean stemming) {
		if (stemFrench != stemming) {
			addRemoveAnalyzerLanguage(stemming, "French");
			stemFrench = stemming;
		}
	}

	@Override
	public boolean getUseSpanishStemmer() {
		return stemSpanish;
	}

	@Override
	public void setUseSpanishStemmer(boolean stemming) {
		if (stemSpanish != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Spanish");
			stemSpanish = stemming;
		}
	}

	@Override
	public boolean getUsePortugueseStemmer() {
		return stemPortuguese;
	}

	@Override
	public void setUsePortugueseStemmer(boolean stemming) {
		if (stemPortuguese != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Portuguese");
			stemPortuguese = stemming;
		}
	}

	@Override
	public boolean getUseItalianStemmer() {
		return stemItalian;
	}

	@Override
	public void setUseItalianStemmer(boolean stemming) {
		if (stemItalian != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Italian");
			stemItalian = stemming;
		}
	}

	@Override
	public boolean getUseDutchStemmer() {
		return stemDutch;
	}

	@Override
	public void setUseDutchStemmer(boolean stemming) {
		if (stemDutch != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Dutch");
			stemDutch = stemming;
		}
	}

	@Override
	public boolean getUseFinnishStemmer() {
		return stemFinnish;
	}

	@Override
	public void setUseFinishStemmer(boolean stemming) {
		if (stemFinnish != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Finnish");
			stemFinnish = stemming;
		}
	}

	@Override
	public boolean getUseSwedishStemmer() {
		return stemSwedish;
	}

	@Override
	public void setUseSwedishStemmer(boolean stemming) {
		if (stemSwedish != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Swedish");
			stemSwedish = stemming;
		}
	}

	@Override
	public boolean getUseNorwegianStemmer() {
		return stemNorwegian;
	}

	@Override
	public void setUseNorwegianStemmer(boolean stemming) {
		if (stemNorwegian != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Norwegian");
			stemNorwegian = stemming;
		}
	}

	@Override
	public boolean getUseDanishStemmer() {
		return stemDanish;
	}

	@Override
	public void setUseDanishStemmer(boolean stemming) {
		if (stemDanish != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Danish");
			stemDanish = stemming;
		}
	}

	@Override
	public boolean getUseCzechStemmer() {
		return stemCzech;
	}

	@Override
	public void setUseCzechStemmer(boolean stemming) {
		if (stemCzech != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Czech");
			stemCzech = stemming;
		}
	}

	@Override
	public boolean getUseGreekStemmer() {
		return stemGreek;
	}

	@Override
	public void setUseGreekStemmer(boolean stemming) {
		if (stemGreek != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Greek");
			stemGreek = stemming;
		}
	}

	@Override
	public boolean getUseLatvianStemmer() {
		return stemLatvian;
	}

	@Override
	public void setUseLatvianStemmer(boolean stemming) {
		if (stemLatvian != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Latvian");
			stemLatvian = stemming;
		}
	}

	@Override
	public boolean getUseArabicStemmer() {
		return stemArabic;
	}

	@Override
	public void setUseArabicStemmer(boolean stemming) {
		if (stemArabic != stemming) {
			addRemoveAnalyzerLanguage(stemming, "Arabic");
			stemArabic = stemming;
		}
	}

	@NotNull
	public TextIndexMetaData getMetaData() {
		return textIndexMetaData;
	}

	public TextIndexEntityMetaData getEntityMetaData(@NotNull final Entity entity) {
		final TextIndexMetaData metaData = getMetaData();
		final String entityType = entity.getType();
		final TextIndexEntityMetaData entityMetaData = metaData.getEntityMetaData(entityType);
		// Throws instead of returning null, so callers always get metadata for the entity's type.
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
		// Only indexing jobs are subject to suspension; all other jobs bypass it.
		if (!(job instanceof IndexingJob)) {
			return super.push(job, priority);
		}
		final IndexingJob indexingJob = (IndexingJob) job;
		synchronized (pendingIndexingJobs) {
			// The lock is released before decorating, so a suspend that happens right after this
			// check does not park this job.
			if (isSuspended) {
				return pendingIndexingJobs.push(priority, indexingJob) == null;
			}
		}
		return push(indexingJob, priority);
	}

	private boolean push(final IndexingJob job, final Priority priority) {
		// Reports whether the decorator job wrapping the indexing job was queued.
		return transactionalDecoratorJob.newDecoratorJob(job, priority).wasQueued();
	}

	public void beforeProcessingJobInternal() {
		// After an idle period, waits one second before the first job; an interruption is logged
		// and processing continues.
		if (queueWasEmpty) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				logError(e.getLocalizedMessage(), e);
			}
		}
		// Reuses the open write transaction when there is one.
		beginWriteIndexTransaction();
	}

	public void afterProcessingJobInternal() {
		final int pendingJobs = pendingJobs();
		// Commits when fewer than 3 jobs remain or more than 10,000 ms have passed. Example: with
		// 50 pending and the last commit 4 s ago, nothing is flushed; at 12 s it flushes.
		if (pendingJobs < 3 || System.currentTimeMillis() - lastCommitTicks > TICKS_BETWEEN_COMMITS) {
			commit();
		}
		queueWasEmpty = pendingJobs == 0;
	}

	@Override
	protected void processorStarted() {
		super.processorStarted();
		// Flushes anything left open when the processor thread starts.
		commit();
	}

	@Override
	protected void processorFinished() {
		super.processorFinished();
		commit();
	}

	public final void clearIndexImpl() throws Exception {
		// The open write transaction is flushed and closed before the subclass clears the index.
		commit();
		doClearIndex();
	}

	public Transaction beginTransaction() {
		return environment.beginTransaction();
	}

	public String getLocation() {
		return environment.getLocation();
	}

	@Override
	public abstract long totalDocs();

	protected abstract void doClearIndex() throws Exception;

	public abstract void indexDocumentImpl(@NotNull Entity entity, @NotNull TextIndexEntityMetaData metaData) throws Exception;

	public abstract void deleteDocumentImpl(@NotNull EntityId id) throws Exception;

	public abstract void queueDeletionOfObsoleteDocuments(@NotNull StoreTransaction txn) throws Exception;

	protected abstract boolean isIndexed(@NotNull EntityId id) throws Exception;

	/**
	 * beforeCommit and afterCommit wrap txn.flush inside commit; an exception from either one
	 * aborts the commit and is rethrown.
	 */
	protected abstract void beforeCommit() throws Exception;

	protected abstract void afterCommit() throws Exception;

	protected abstract EntityIterable getSearchResults(@NotNull Query query, int entityTypeId) throws IOException;

	/**
	 * Always throws, rethrowing runtime exceptions as they are and wrapping checked ones.
	 */
	public static void catchException(@NotNull final Exception e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new RuntimeException(e);
	}

	public static void logInfo(final String message, final Object... parameters) {
		// Parameters are appended with no separators, and the message goes both to the log and to
		// standard output.
		final String msg = createMessage(message, parameters);
		log.info(msg);
		System.out.println(msg);
	}

	public static void logDebug(final String message, final Object... parameters) {
		// The message is built only when debug logging is enabled.
		if (log.isDebugEnabled()) {
			final String msg = createMessage(message, parameters);
			log.debug(msg);
			System.out.println(msg);
		}
	}

	public static void logError(final String message, final Throwable e) {
		// A stack trace is logged only when a throwable is given; the message is echoed to
		// standard output in every case.
		if (e != null) {
			log.error(message, e);
		} else {
			log.error(message);
		}
		System.out.println(message);
	}

	protected Query getQuery(@NotNull String queryString, @NotNull final String field, final int entityTypeId) {
		// The cache key uses the preprocessed string, so inputs that preprocess to the same text
		// share one entry.
		queryString = preProcessQueryString(queryString);
		final QueryCacheKey cacheKey = new QueryCacheKey(entityTypeId, queryString, field);
		Query query;
		// Lookups and stores take the cache lock but parsing runs outside it. Two threads may
		// parse the same key, and the second check below keeps whichever query was stored first.
		synchronized (queriesCache) {
			query = queriesCache.tryKey(cacheKey);
		}
		if (query == null) {
			final QueryParser queryParser = new QueryParser(LUCENE_VERSION, field, queryAnalyzer);
			// Leading wildcards are accepted and bare terms are joined with AND.
			queryParser.setAllowLeadingWildcard(true);
			queryParser.setDefaultOperator(QueryParser.Operator.AND);
			try {
				query = queryParser.parse(queryString);
				// for prefix and wildcard queries, reparse with '.' or '_' replaced by spaces
				if ((query instanceof PrefixQuery) || (query instanceof WildcardQuery)) {
					// Only one separator kind is replaced, dots first. Example: "foo.bar*" parses
					// as a prefix query on "foo.bar", and the reparse of "foo bar*" requires foo
					// and a bar prefix.
					if (queryString.indexOf('.') >= 0) {
						query = queryParser.parse(queryString.replace('.', ' '));
					} else if (queryString.indexOf('_') >= 0) {
						query = queryParser.parse(queryString.replace('_', ' '));
					}

				}
			} catch (ParseException e) {
				// if queryString contains some major symbols, just remove them
				if (queryString.indexOf('(') >= 0 ||
						queryString.indexOf(')') >= 0 ||
						queryString.indexOf(':') >= 0 ||
						queryString.indexOf('[') >= 0 ||
						queryString.indexOf(']') >= 0) {

					// The retry caches its result under the cleaned string's key, not under this
					// call's key.
					queryString = queryString.replace('(', ' ')
							.replace(')', ' ')
							.replace(':', ' ')
							.replace('[', ' ')
							.replace(']', ' ');
					return getQuery(queryString, field, entityTypeId);
				}

				logInfo("Failed to parse: " + queryString, e);
				// When parsing fails and none of those symbols are present, the whole preprocessed
				// string becomes a single term in the field.
				query = new TermQuery(new Term(field, queryString));
			}
			synchronized (queriesCache) {
				if (queriesCache.getObject(cacheKey) == null) {
					queriesCache.cacheObject(cacheKey, query);
				}
			}
		}
		return query;
	}

	protected void beginWriteIndexTransaction() {
		// While the write transaction is open, environment GC is suspended; commit resumes it.
		if (writeIndexTxn == null) {
			try {
				environment.suspendGC();
				writeIndexTxn = beginTransaction();
			} catch (Exception e) {
				logError("Failed to begin transaction", e);
				throw ExodusException.toRuntime(e);
			}
			logInfo("Text index transaction started");
		}
	}

	private void commit() {
		final Transaction txn = writeIndexTxn;
		if (txn != null) {
			try {
				try {
					// The order is beforeCommit, flush, afterCommit, and only after a successful
					// flush is lastCommitTicks updated.
					beforeCommit();
					txn.flush();
					afterCommit();
					lastCommitTicks = System.currentTimeMillis();
				} catch (Exception e) {
					logError("Failed to commit transaction", e);
					throw ExodusException.toRuntime(e);
				} finally {
					// Runs whether or not the flush succeeded, so the transaction is always ended
					// here.
					txn.abort();
				}
			} finally {
				// Even on failure the field is cleared and GC is resumed and run, so the next job
				// opens a fresh transaction.
				writeIndexTxn = null;
				environment.resumeGC();
				environment.gc();
			}
			logInfo("Text index transaction committed");
		}
	}

	private void addRemoveAnalyzerLanguage(final boolean stemming, @NotNull final String language) {
		// Both analyzers change together so that query terms and text terms are produced with the
		// same languages, keeping search and getOffsets consistent.
		if (stemming) {
			queryAnalyzer.addLanguage(language);
			textAnalyzer.addLanguage(language);
		} else {
			queryAnalyzer.removeLanguage(language);
			textAnalyzer.removeLanguage(language);
		}
	}

	private static String preProcessQueryString(@NotNull String result) {
		// '!' becomes a space and backslashes become slashes before any other rewriting.
		result = result.replace('!', ' ');
		result = result.replace('\\', '/');

		// if there are no quotes, queries containing '?' or ':' like "a:b*"
		// are converted into "(a:b*) || \"a b*\" || (a b*)"
		if (result.indexOf('\"') < 0) {
			final int length = result.length();
			// drop a trailing colon
			if (length > 0 && result.charAt(length - 1) == ':') {
				result = result.substring(0, length - 1);
			}
			// Example without quotes: "what?" becomes "(what?) || \"what?\" || (what )", while
			// "foo:" first loses its trailing colon and then stays "foo".
			if (result.indexOf('?') >= 0 || result.indexOf(':') >= 0) {
				final String withoutColon = result.replace(':', ' ');
				result = '(' + result + ") || \"" + withoutColon + "\" || (" + withoutColon.replace('?', ' ') + ')';
			}
		} else {
			// With quotes present, colons simply become spaces.
			result = result.replace(':', ' ');
		}
		return result;
	}

	private static String createMessage(final String message, Object... parameters) {
		final StringBuilder msg = new StringBuilder();
		msg.append(message);
		for (final Object parameter : parameters) {
			// StringBuilder.append(Object) writes a null parameter as "null".
			msg.append(parameter);
		}
		return msg.toString();
	}

	/**
	 * Cache key compared case-insensitively on query string and field, so "Foo" and "foo" share
	 * one parsed query.
	 */
	private final static class QueryCacheKey {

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
			// Lower-cased hashes make keys that are equal ignoring case hash the same. The value
			// is computed once because every field is final.
			hc = queryString.toLowerCase().hashCode() + field.toLowerCase().hashCode() + this.entityType;
		}

		@Override
		public boolean equals(Object o) {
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
