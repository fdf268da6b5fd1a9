/*
 * Maintains a full-text index for entities in its own Berkeley DB store, kept in a "textindex"
 * subdirectory of the entity store's location. Indexing runs each field through the analyzer and
 * maps terms, and pairs of adjacent terms (phrases), to integer ids. It then records each
 * document's term and phrase id lists, plus per-term and per-phrase posting lists of document ids.
 * Posting lists changed during indexing are gathered in dirty maps and written back only in
 * commit, which runs after jobs when few are pending or enough time has passed, and again when the
 * processor finishes. Queries become HitsIterable trees by dispatching on the Lucene query type.
 * Every write uses the thread-local transaction, so a transaction must be begun before updates.
 */
package com.jetbrains.teamsys.textindex.berkeleydb;

import jetbrains.exodus.core.dataStructures.IntArrayList;
import jetbrains.exodus.core.dataStructures.IntObjectCache;
import jetbrains.exodus.core.dataStructures.LongObjectCache;
import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashMap;
import jetbrains.exodus.core.dataStructures.skiplists.IntSkipList;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.database.BerkeleyDbCursor;
import jetbrains.exodus.database.BerkeleyDbEntityStore;
import jetbrains.exodus.database.BerkeleyDbLightweightStore;
import jetbrains.exodus.database.BerkeleyDbStoreConfig;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.exodus.database.impl.Bindings;
import jetbrains.exodus.database.impl.SingleColumnTable;
import jetbrains.exodus.database.impl.TwoColumnTable;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.exodus.textindex.hits.HitsIterable;
import jetbrains.exodus.textindex.hits.JoinHitsIterable;
import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockTimeoutException;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text index manager based on the Berkeley DB.
 */
public final class BerkeleyDbTextIndexManager extends TextIndexManagerBase {
    /**
     * Shared empty result returned by getOffsets when there are no words or no text, so every such
     * call gets the same list instance.
     */
    private static final List<int[]> EMPTY_OFFSETS = new ArrayList<int[]>();

    /**
     * Capacities of the in-memory caches built in the constructor; the two posting list caches
     * hold soft references, so the garbage collector may clear entries before the cache evicts
     * them.
     */
    private static final int TERM_FORMS_CACHE_SIZE = 4000;
    private static final int PHRASE_CACHE_SIZE = 4000;
    private static final int STEMMING_CACHE_SIZE = 4000;
    private static final int TERM_POSTING_LISTS_CACHE_SIZE = 2000;
    private static final int PHRASE_POSTING_LISTS_CACHE_SIZE = 2000;

    /**
     * Maximum character gap between the end of one token and the start of the next for the pair to
     * be recorded as a phrase in indexField: after a token ending at offset 10, a token starting
     * at 32 forms a phrase (10 + 23 > 32) but one starting at 33 doesn't.
     */
    private static final int PHRASE_BREAKING_DISTANCE = 23;

    /**
     * Compared in afterProcessingJobInternal against a difference of System.currentTimeMillis
     * values, so it acts as a number of milliseconds since the last commit.
     */
    private static final int MAXIMUM_TICKS_BETWEEN_COMMITS = 1000;

    /**
     * Database names inside the text index store; clearIndexImpl truncates each of them, plus the
     * documents table's second-column database, and openTables opens them by these names.
     */
    @NotNull
    private static final String DOCUMENTS_TABLE = "__textindex#documents";
    @NotNull
    private static final String TERMS_TABLE = "__textindex#terms";
    @NotNull
    private static final String TERMS_REVERSED_TABLE = "__textindex#terms_reversed";
    @NotNull
    private static final String PHRASES_TABLE = "__textindex#phrases";
    @NotNull
    private static final String TERM_FORMS_TABLE = "__textindex#term_forms";
    @NotNull
    private static final String TERM_POSTING_LISTS_TABLE = "__textindex#term_posting_lists";
    @NotNull
    private static final String PHRASE_POSTING_LISTS_TABLE = "__textindex#phrase_posting_lists";
    @NotNull
    private static final String DOCUMENT_TERMS_TABLE = "__textindex#document_terms";
    @NotNull
    private static final String DOCUMENT_PHRASES_TABLE = "__textindex#document_phrases";
    /**
     * Names of the sequences whose increment hands out new document, term and phrase ids.
     */
    @NotNull
    private static final String DOC_ID_SEQUENCE = "__textindex#sequence#docid";
    @NotNull
    private static final String TERM_ID_SEQUENCE = "__textindex#sequence#termid";
    @NotNull
    private static final String PHRASE_ID_SEQUENCE = "__textindex#sequence#phraseid";

    /**
     * Returned by the prefix and suffix lookups when no term matches.
     */
    private static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * Separate lightweight store holding every text index table and sequence, distinct from the
     * entity store passed to the constructor.
     */
    private final BerkeleyDbLightweightStore _textStore;
    private TwoColumnTable _documents; // entity-id -> doc-id and doc-id -> entity-id mapping
    private SingleColumnTable _terms; // term -> term-id mapping
    private SingleColumnTable _termsReversed; // reversed term -> term-id mapping for suffixes queries
    private SingleColumnTable _phrases; // phrase key -> phrase-id mapping
    /**
     * Opened with duplicate keys allowed, so one term id key can hold many lowercase forms, which
     * getAllForms reads back with a cursor.
     */
    private SingleColumnTable _termForms; // term-id -> term-forms mapping
    private SingleColumnTable _termPostingLists; // term-id -> doc-id-list mapping
    private SingleColumnTable _phrasePostingLists; // phrase-id -> doc-id-list mapping
    private SingleColumnTable _documentTerms; // doc-id -> term-id-list mapping
    private SingleColumnTable _documentPhrases; // doc-id -> phrase-id-list mapping

    /**
     * Used only by updateForm to skip database work for a form already recorded under the same
     * term id.
     */
    private final ObjectCache<String, Integer> _termFormsCache; // term form string to term-id cache
    /**
     * Keys pack the first term id into the low half and the second into the high half; each access
     * holds the cache's monitor.
     */
    private final LongObjectCache<Integer> _phraseCache; // long-composed of two term-ids to phrase-id cache
    private final ObjectCache<String, String> _stemmingCache; // the cache used by the analyzer

    /**
     * A TreeMap, so flushDirtyLists writes lists back in ascending id order.
     */
    private final TreeMap<Integer, PostingList> _dirtyTermPostingLists; // id to dirty list mapping (used in the delegated thread only!)
    /**
     * A cleared soft reference counts as a miss in getPostingList, which then reloads the list
     * from the database.
     */
    private final IntObjectCache<SoftReference<PostingList>> _termPostingListsCache; // pl id to pl cache
    private final TreeMap<Integer, PostingList> _dirtyPhrasePostingLists; // id to dirty list mapping (used in the delegated thread only!)
    private final IntObjectCache<SoftReference<PostingList>> _phrasePostingListsCache; // pl id to pl cache

    /**
     * Each thread has its own transaction; reads pass the current value, possibly null, while
     * writes go through checkTxn, which requires one.
     */
    private final ThreadLocal<Transaction> _txn; // thread local transaction
    /**
     * Set after each successful commit; it starts at 0, so in practice the first check after
     * startup finds the time limit exceeded.
     */
    private long _lastCommitTicks; // the tick count of the last txn commit

    public BerkeleyDbTextIndexManager(@NotNull final TextIndexMetaData metaData,
                                      @NotNull final BerkeleyDbEntityStore store,
                                      @NotNull final TransientEntityStore transientStore,
                                      @NotNull final DecoratorJob transactionalDecoratorJob)
            throws Exception {
        super(metaData, store, transientStore, transactionalDecoratorJob);
        // Index files live in a "textindex" subdirectory of the entity store location.
        final File textIndexDir = new File(store.getLocation(), "textindex");

        // compare text index version if any with current version
        final String version = store.getSetting("Text Index Version");
        // A missing stored version label, or one that differs ignoring case from the metadata's
        // label, means the index on disk doesn't match the metadata, so its .jdb files are deleted
        // before the store below is opened.
        if (version == null || !version.equalsIgnoreCase(metaData.getVersionLabel())) {
            // delete mismatching text index
            final File[] files = textIndexDir.listFiles(new FilenameFilter() {
                public boolean accept(final File dir, final String name) {
                    return name.endsWith(".jdb");
                }
            });
            // listFiles returns null when the directory doesn't exist or can't be read, and then
            // there is nothing to delete.
            if (files != null) {
                for (final File file : files) {
                    // A file that can't be deleted aborts construction rather than continuing with
                    // part of the old index left on disk.
                    if (!file.delete()) {
                        throw new RuntimeException("Can't delete file " + file.getAbsolutePath() +
                                " in order to clear text index.");
                    }
                }
            }
            // The new label is saved only after every old file is gone, so a failed deletion keeps
            // the old label and the next start tries again.
            store.setSetting("Text Index Version", metaData.getVersionLabel());
        }
        // setup text index
        final BerkeleyDbStoreConfig textIndexConfig = new BerkeleyDbStoreConfig();
        // Optional system property overriding the store's cache percentage; when it is unset the
        // config default stays.
        final Integer percent = Integer.getInteger("jetbrains.dnq.textindex.cachePercent");
        if (percent != null) {
            textIndexConfig.setCachePercent(percent);
        }
        // Lock and deadlock settings for the store, its cleaner and its compressor; getPostingList
        // also retries reads that fail with LockTimeoutException.
        textIndexConfig.setLockTimeout(50000);
        textIndexConfig.setCleanerLockTimeout(10000000);
        textIndexConfig.setCleanerDeadlockRetry(20);
        textIndexConfig.setCompressorLockTimeout(10000000);
        textIndexConfig.setCompressorDeadlockRetry(20);
        textIndexConfig.setMinUtilization(60);
        textIndexConfig.setNodeMaxEntries(256);
        textIndexConfig.setBinDelta(30);
        _textStore = new BerkeleyDbLightweightStore(textIndexConfig,
                "text index for " + store.getName(),
                textIndexDir.getAbsolutePath());
        // A failure opening tables is rethrown unchecked, and the caches below are created only
        // after every table has opened.
        try {
            openTables();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // create caches
        _termFormsCache = new ObjectCache<String, Integer>(TERM_FORMS_CACHE_SIZE, 0.3f);
        _phraseCache = new LongObjectCache<Integer>(PHRASE_CACHE_SIZE, 0.2f);
        _stemmingCache = new ObjectCache<String, String>(STEMMING_CACHE_SIZE, 0.3f);
        // The analyzer is handed the stemming cache, so the hit rate logged in close covers
        // analyzer use for both indexing and queries.
        getAnalyzer().setStemmingCache(_stemmingCache);
        _dirtyTermPostingLists = new TreeMap<Integer, PostingList>(); // used only in delegated thread ==> not synchronized
        _termPostingListsCache = new IntObjectCache<SoftReference<PostingList>>(TERM_POSTING_LISTS_CACHE_SIZE);
        _dirtyPhrasePostingLists = new TreeMap<Integer, PostingList>(); // used only in delegated thread ==> not synchronized
        _phrasePostingListsCache = new IntObjectCache<SoftReference<PostingList>>(PHRASE_POSTING_LISTS_CACHE_SIZE);

        // init txn
        _txn = new ThreadLocal<Transaction>();
        _lastCommitTicks = 0;

        logInfo("Created successfully.");
    }

    /**
     * Runs the base close first, logs each cache's hit rate as a percentage, then closes every
     * table before the store; a DatabaseException from either is rethrown unchecked, so "Closed
     * successfully" is logged only when both succeed.
     */
    public void close() {
        super.close();
        logInfo("Term forms cache hit rate: ", _termFormsCache.hitRate() * 100.0, "%");
        logInfo("Phrases cache hit rate: ", _phraseCache.hitRate() * 100.0, "%");
        logInfo("Stemming cache hit rate: ", _stemmingCache.hitRate() * 100.0, "%");
        logInfo("Term posting lists cache hit rate: ", _termPostingListsCache.hitRate() * 100.0, "%");
        logInfo("Phrase posting lists cache hit rate: ", _phrasePostingListsCache.hitRate() * 100.0, "%");
        try {
            closeTables();
            _textStore.close(); // flush db files
        }
        catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
        logInfo("Closed successfully.");
    }

    /**
     * beginTransaction does nothing when this thread already has a transaction, so one transaction
     * can span several jobs until a commit happens.
     */
    public void beforeProcessingJobInternal() {
        super.beforeProcessingJobInternal();
        beginTransaction();
    }

    /**
     * Commits when fewer than 10 jobs are pending or more than MAXIMUM_TICKS_BETWEEN_COMMITS ms
     * have passed since the last commit; otherwise the transaction and the dirty posting lists
     * carry over to the next job. For example, with 25 jobs pending and the last commit 400 ms ago
     * nothing is committed, while at 1200 ms it is.
     */
    public void afterProcessingJobInternal() {
        if (pendingJobs() < 10 || System.currentTimeMillis() - _lastCommitTicks > MAXIMUM_TICKS_BETWEEN_COMMITS) {
            commit();
        }
        super.afterProcessingJobInternal();
    }

    /**
     * Flushes and commits whatever the last jobs left open once the base processing has ended.
     */
    protected void processorFinished() {
        super.processorFinished();
        commit();
    }

    /**
     * Derived from the document id sequence's current value plus one rather than by counting rows,
     * so it doesn't drop when documents are deleted.
     */
    public long getDocumentCount() throws Exception {
        return _textStore.getSequence(DOC_ID_SEQUENCE).get() + 1;
    }

    /**
     * Finds where the query words occur in text. Each word, or each space-separated word inside a
     * quoted phrase, is stemmed to a base form and expanded to every form recorded for it. The
     * text is then tokenized with the singular analyzer, and each token matching a form yields
     * {index in words, start offset, end offset}. A base form first seen at words[i] keeps index i
     * even when a later word stems to the same form.
     */
    @NotNull
    public List<int[]> getOffsets(@NotNull final String text, final String... words) {
        // No words or empty text returns the shared empty list at once.
        if (words.length == 0 || text.length() == 0) {
            return EMPTY_OFFSETS;
        }
        final List<int[]> result = new ArrayList<int[]>();
        // Insertion order matters: when a token is a form of several base forms, the one added
        // first wins because the token loop breaks on its first match.
        final Map<String, Set<String>> forms = new LinkedHashMap<String, Set<String>>();
        final Map<String, Integer> formIndicies = new HashMap<String, Integer>();
        try {
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                // A word without a double quote is one term; a word with quotes is treated as a
                // phrase, stripped of its quotes and split on single spaces. For example "red
                // car" with two spaces splits into "red", "" and "car", and only "red" and "car"
                // are stemmed.
                if (word.indexOf('"') < 0) {
                    String baseForm = stemSingleWord(word);
                    if (!forms.containsKey(baseForm)) {
                        forms.put(baseForm, getAllForms(baseForm));
                        formIndicies.put(baseForm, i);
                    }
                } else {
                    String[] subWords = word.replace("\"", "").split(" ");
                    for (String subWord : subWords) {
                        if (subWord.length() > 0) {
                            String baseForm = stemSingleWord(subWord);
                            if (!forms.containsKey(baseForm)) {
                                forms.put(baseForm, getAllForms(baseForm));
                                formIndicies.put(baseForm, i);
                            }
                        }
                    }
                }
            }

            // A token counts as a match when its text equals a base form or any form stored for
            // it, as collected by getAllForms.
            final TokenStream tokenStream = getSingularAnalyzer().reusableTokenStream("", new StringReader(text));
            for (Token token = tokenStream.next(new Token()); token != null; token = tokenStream.next(token)) {
                // The term is copied from only the first termLength characters, since the reused
                // token's buffer can be longer than the current term.
                String term = new String(token.termBuffer(), 0, token.termLength());
                for (String baseForm : forms.keySet()) {
                    if (forms.get(baseForm).contains(term)) {
                        result.add(new int[]{formIndicies.get(baseForm), token.startOffset(), token.endOffset()});
                        break;
                    }
                }
            }

            return result;
        }
        catch (Exception e) {
            logError(e.getLocalizedMessage(), null);
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties the index in one transaction. It commits pending work, drops every in-memory cache
     * and closes the tables, since Berkeley DB truncation needs the databases closed. It then
     * truncates each database, including the documents table's second column, commits, and reopens
     * the tables.
     */
    public void clearIndexImpl() throws Exception {
        Environment environment;

        // This commit also writes and clears both dirty posting list maps, so no dirty list
        // survives into the emptied tables.
        commit();
        // reinit index
        clearTermCache();
        clearEntityIdCache();
        _termFormsCache.clear();
        // The phrase cache is locked here just as in getPhraseId.
        synchronized (_phraseCache) {
            _phraseCache.clear();
        }
        _termPostingListsCache.clear();
        _phrasePostingListsCache.clear();
        closeTables();
        beginTransaction();
        // Document and term ids start over once their sequences are cleared.
        _textStore.clearSequence(DOC_ID_SEQUENCE);
        _textStore.clearSequence(TERM_ID_SEQUENCE);
        environment = _textStore.getEnvironment();
        // Each truncate runs under the transaction begun above; passing false means the number of
        // discarded records isn't counted.
        environment.truncateDatabase(checkTxn(), DOCUMENTS_TABLE, false);
        environment.truncateDatabase(checkTxn(), TwoColumnTable.secondColumnDatabaseName(DOCUMENTS_TABLE), false);
        environment.truncateDatabase(checkTxn(), TERMS_TABLE, false);
        environment.truncateDatabase(checkTxn(), TERMS_REVERSED_TABLE, false);
        environment.truncateDatabase(checkTxn(), PHRASES_TABLE, false);
        environment.truncateDatabase(checkTxn(), TERM_FORMS_TABLE, false);
        environment.truncateDatabase(checkTxn(), TERM_POSTING_LISTS_TABLE, false);
        environment.truncateDatabase(checkTxn(), PHRASE_POSTING_LISTS_TABLE, false);
        environment.truncateDatabase(checkTxn(), DOCUMENT_TERMS_TABLE, false);
        environment.truncateDatabase(checkTxn(), DOCUMENT_PHRASES_TABLE, false);
        commit();
        openTables();
    }

    /**
     * Reindexes one entity. It loads the entity through the thread's transient session, then
     * reuses an existing doc id after removing its old occurrences, or allocates a new one. Every
     * configured field is tokenized into sets of term and phrase ids, which saveOccurences stores.
     * An entity missing from the session is skipped, while missing metadata, session or extractor
     * throws.
     */
    public void indexDocumentImpl(@NotNull final EntityId id) throws Exception {
        if (isFinished()) return;
        // While the shared async processor has more than 50 pending jobs this thread sleeps in 100
        // ms steps, rechecking isFinished so a shutdown ends the wait.
        while (EntityStoreSharedAsyncProcessor.getInstance().pendingJobs() > 50) {
            if (isFinished()) return;
            Thread.sleep(100);
        }
        final TextIndexMetaData metaData = getMetaData();

        if (metaData == null) {
            throw new RuntimeException("There is no text index metadata.");
        }
        final TransientEntityStore transientStore = getTransientStore();
        final StoreSession session = transientStore.getThreadSession();
        if (session == null) {
            throw new RuntimeException("There is no transient session.");
        }
        final Entity entity = session.getEntity(id);
        // The entity may be gone by the time the job runs; nothing is indexed then.
        if (entity == null) {
            return;
        }
        final String entityType = entity.getType();
        final TextIndexEntityMetaData entityMetaData = metaData.getEntityMetaData(entityType);
        if (entityMetaData == null) {
            throw new RuntimeException("No text index metadata for entity type " + entityType);
        }

        final String idStr = id.toString();
        logDebug("Started indexing ", idStr, '.');
        // Looking up without create first lets a reindexed entity keep its doc id, and its old
        // term and phrase associations are removed before the new ones are saved, so posting lists
        // don't keep entries from old text.
        long docId = getDocId(id, false);
        if (docId >= 0) {
            deleteDocumentImpl(docId);
        } else {
            docId = getDocId(id, true);
        }
        // Skip lists act as sorted sets of ids gathered across all fields, so a term appearing in
        // several fields is stored once per document.
        final IntSkipList documentTerms = new IntSkipList();
        final IntSkipList documentPhrases = new IntSkipList();
        for (final String fieldName : entityMetaData.getFieldNames()) {
            final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
            if (extractor != null) {
                final String fieldText = extractor.getText(entity);
                if (fieldText != null && fieldText.length() != 0) {
                    // Null or empty field text is skipped; phrases form only within one field,
                    // since each indexField call starts with no previous term.
                    indexField(fieldText, documentTerms, documentPhrases);
                }
            } else {
                throw new RuntimeException("No field text extractor for '" + fieldName + "'");
            }
        }
        saveOccurences(docId, documentTerms, documentPhrases);
        logDebug("Finished indexing ", idStr, '.');
    }

    /**
     * Removes the entity's occurrences when it has a doc id; the entity-to-doc-id mapping itself
     * stays, so a later reindex reuses that id.
     */
    public void deleteDocumentImpl(@NotNull final EntityId id) throws Exception {
        if (isFinished()) return;
        final long docId = getDocId(id, false);
        if (docId >= 0) {
            final String idStr = id.toString();
            logDebug("Started deletion of ", idStr, " from text index.");
            deleteDocumentImpl(docId);
            logDebug("Finished deletion of ", idStr, " from text index.");
        }
    }

    /**
     * Returns the doc id mapped to the entity id. With create set, an unmapped entity takes the
     * next document sequence value and the pair is stored in the documents table, which
     * getEntityId reads back through get2; without create, -1 means the entity isn't indexed.
     */
    public long getDocId(@NotNull final EntityId id, final boolean create) throws Exception {
        final DatabaseEntry entityIdEntry = TextIndexBindings.entityIdToEntry(id);
        final DatabaseEntry docIdEntry = _documents.get(entityIdEntry);
        if (docIdEntry != null) {
            return Bindings.entryToCompressedLong(docIdEntry);
        }
        if (create) {
            final long result = _textStore.getSequence(DOC_ID_SEQUENCE).increment();
            _documents.put(entityIdEntry, Bindings.compressedLongToEntry(result));
            return result;
        } else {
            return -1;
        }
    }

    /**
     * Reverse lookup from doc id to entity id, served from the base class cache when possible and
     * otherwise from the documents table's second column. Only found ids are cached, so an unknown
     * doc id returns null and is looked up again on the next call.
     */
    @Nullable
    public EntityId getEntityId(final long docId) throws Exception {
        EntityId result;

        result = getCachedEntityId(docId);
        if (result == null) {
            final DatabaseEntry docIdEntry = Bindings.compressedLongToEntry(docId);
            final DatabaseEntry entityIdEntry = _documents.get2(docIdEntry);
            result = entityIdEntry == null ? null : TextIndexBindings.entryToEntityId(entityIdEntry);
            if (result != null) {
                cacheEntityId(docId, result);
            }
        }
        return result;
    }

    /**
     * A term query looks up its term id without creating it, so an unknown term gives EMPTY.
     * Wildcard queries are handled here only when the pattern starts with "*", as suffix searches.
     * Every other query, including other wildcards, falls back to treating query.toString() as a
     * single term.
     */
    @NotNull
    public HitsIterable processQuery(@NotNull final Query query) throws Exception {
        if (query instanceof TermQuery) {
            final Term term = ((TermQuery) query).getTerm();
            return searchTermOccurences(getTermId(term.text(), false));
        } else if (query instanceof BooleanQuery) {
            return processBooleanQuery((BooleanQuery) query);
        } else if (query instanceof PrefixQuery) {
            return processPrefixQuery((PrefixQuery) query);
        } else if (query instanceof PhraseQuery) {
            return processPhraseQuery((PhraseQuery) query);
        } else if (query instanceof WildcardQuery) {
            final WildcardQuery wildcardQuery = (WildcardQuery) query;
            final Term term = wildcardQuery.getTerm();
            if (term.text().startsWith("*")) {
                return processSuffixQuery(wildcardQuery);
            }
        }
        return searchTermOccurences(getTermId(query.toString(), false));
    }

    /**
     * Loads a posting list by id through three layers: the dirty map (only on the manager's own
     * thread), then the soft-reference cache, then the database, where a missing key yields a new
     * empty list. A list fetched together with a dirty map is registered there, so changes the
     * caller makes to it are written by the next commit, and the same object also sits in the
     * cache.
     */
    @NotNull
    PostingList getPostingList(@NotNull final SingleColumnTable postingLists,
                               @Nullable final TreeMap<Integer, PostingList> dirtyLists,
                               @Nullable final IntObjectCache<SoftReference<PostingList>> cache,
                               final int id) throws DatabaseException {
        PostingList postingList = null;
        if (dirtyLists != null) {
            // The dirty maps are unsynchronized TreeMaps, so any other thread is rejected
            // outright.
            if (!_delegate.isCurrentThread()) {
                throw new RuntimeException("Dirty posting lists are accessible only in the text index manager's thread.");
            }
            postingList = dirtyLists.get(id);
        }
        if (postingList == null) {
            if (cache != null) {
                final SoftReference<PostingList> ref = cache.tryKey(id);
                if (ref != null) {
                    postingList = ref.get();
                }
            }
            if (postingList == null) {
                // try to get posting list again in case of LockTimeoutException
                for (int i = 0;; i++) {
                    try {
                        final DatabaseEntry idEntry = Bindings.compressedIntToEntry(id);
                        final Database postingListsDb = postingLists.getDatabase();
                        final DatabaseEntry postingListEntry = new DatabaseEntry();
                        final OperationStatus status = BerkeleyDbEntityStore.get(postingListsDb, _txn.get(), idEntry, postingListEntry, null);
                        // Any status other than SUCCESS gives an empty list rather than null, so
                        // callers can add or remove ids on the result directly.
                        postingList = status == OperationStatus.SUCCESS ? TextIndexBindings.entryToDocIdList(postingListEntry) : new PostingList(new long[0]);
                        if (cache != null) {
                            cache.cacheObject(id, new SoftReference<PostingList>(postingList));
                        }
                        break;
                    } catch (LockTimeoutException e) {
                        // fail on 21st try
                        if (i == 20) {
                            throw e;
                        }
                    }
                }
            }
            // Only lists absent from the dirty map reach this point, so this put never replaces a
            // list already held there.
            if (dirtyLists != null) {
                if (!_delegate.isCurrentThread()) {
                    throw new RuntimeException("Dirty posting lists are accessible only in the text index manager's thread.");
                }
                dirtyLists.put(id, postingList);
            }
        }
        return postingList;
    }

    /**
     * Starts a transaction only when this thread has none; a failure is logged and rethrown
     * unchecked.
     */
    private void beginTransaction() {
        if (_txn.get() == null) {
            try {
                _txn.set(_textStore.beginTransaction());
            }
            catch (DatabaseException e) {
                logError("Failed to begin transaction", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes both dirty posting list maps inside the thread's transaction, then commits it and
     * records the time. The finally block clears the thread's transaction even when flushing or
     * committing fails, so the next job begins a fresh one. With no open transaction nothing
     * happens, not even a flush.
     */
    private void commit() {
        final Transaction txn = _txn.get();
        if (txn != null) {
            try {
                // save all dirty posting lists
                flushDirtyLists(_termPostingLists, _dirtyTermPostingLists);
                flushDirtyLists(_phrasePostingLists, _dirtyPhrasePostingLists);
                _textStore.commitTransaction(txn);

                _lastCommitTicks = System.currentTimeMillis();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            finally {
                _txn.set(null);
            }
        }
    }

    /**
     * Writes each list whose isDirty flag is set, skipping unchanged ones, then clears the map, so
     * a list enters it again only when it is fetched again.
     */
    private void flushDirtyLists(@NotNull final SingleColumnTable postingLists,
                                 @NotNull final TreeMap<Integer, PostingList> dirtyLists) throws DatabaseException {
        final Database database = postingLists.getDatabase();

        for (Integer id : dirtyLists.keySet()) {
            final PostingList dirtyList = dirtyLists.get(id);
            if (dirtyList.isDirty()) {
                final DatabaseEntry idEntry = Bindings.compressedIntToEntry(id);

                // An emptied list has its key deleted rather than storing an empty value; a later
                // read of that id still yields an empty list through getPostingList.
                if (dirtyList.getIds().length == 0) {
                    database.delete(checkTxn(), idEntry);
                } else {
                    database.put(checkTxn(), idEntry, TextIndexBindings.docIdListToEntry(dirtyList));
                }
            }
        }

        dirtyLists.clear();
    }

    /**
     * Resolves a term string to its id through the base class cache and then the terms table. With
     * create set, an unseen term takes the next term sequence value and is written to the terms
     * table and, reversed, to the reversed-terms table that suffix queries scan. An unknown term
     * returns -1 when create is false, and only non-negative ids are cached.
     */
    private int getTermId(@NotNull final String term, final boolean create) throws DatabaseException, UnsupportedEncodingException {
        int result = getCachedTermId(term);
        if (result < 0) {
            final Database terms = _terms.getDatabase();
            DatabaseEntry termEntry = Bindings.stringToEntry(term);
            DatabaseEntry termIdEntry = new DatabaseEntry();

            final OperationStatus status = BerkeleyDbEntityStore.get(terms, _txn.get(), termEntry, termIdEntry, null);
            if (status == OperationStatus.SUCCESS) {
                result = Bindings.entryToCompressedInt(termIdEntry);
            }
            if (result < 0 && create) {
                // The sequence yields a long, which is narrowed to int here.
                result = (int) _textStore.getSequence(TERM_ID_SEQUENCE).increment();
                termIdEntry = Bindings.compressedIntToEntry(result);
                terms.put(checkTxn(), termEntry, termIdEntry);
                termEntry = Bindings.stringToEntry(reverse(term));
                _termsReversed.getDatabase().put(checkTxn(), termEntry, termIdEntry);
            }
            if (result >= 0) {
                cacheTermId(term, result);
            }
        }
        return result;
    }

    /**
     * Prefix lookup over the terms table; the three-argument overload decides whether the stemmed
     * prefix replaces the raw one.
     */
    private int[] getTermIdsByPrefix(@NotNull final String prefix) throws Exception {
        return getTermIdsByPrefix(prefix, stemSingleWord(prefix), _terms.getDatabase());
    }

    /**
     * A suffix search runs as a prefix search over reversed terms: for suffix "ing" the
     * reversed-terms table is scanned for keys starting with "gni", with the stemmed suffix
     * reversed the same way.
     */
    private int[] getTermIdsBySuffix(@NotNull final String suffix) throws Exception {
        return getTermIdsByPrefix(reverse(suffix), reverse(stemSingleWord(suffix)), _termsReversed.getDatabase());
    }

    /**
     * Maps an ordered pair of term ids to a phrase id through the cache, the phrases table and,
     * with create set, the phrase sequence; it returns -1 for an unknown pair when create is
     * false.
     */
    private int getPhraseId(final int firstTermId, final int secondTermId,
                            final boolean create) throws DatabaseException, UnsupportedEncodingException {
        // For term ids 5 and 7 the key is 5 + (7 << 32) = 30064771077, so the pair (7, 5) gets a
        // different key.
        final long cacheKey = (long) firstTermId + (((long) secondTermId) << 32);
        int result = -1;
        // The monitor is held only around cache access and released during the database lookup, so
        // two threads may resolve the same key at once, and the check below keeps whichever value
        // was cached first.
        synchronized (_phraseCache) {
            final Integer phraseId = _phraseCache.tryKey(cacheKey);
            if (phraseId != null) {
                result = phraseId;
            }
        }
        if (result < 0) {
            final Database phrases = _phrases.getDatabase();
            DatabaseEntry phraseEntry = TextIndexBindings.phraseToEntry(new PhraseKey(firstTermId, secondTermId));
            DatabaseEntry phraseIdEntry = new DatabaseEntry();

            final OperationStatus status = BerkeleyDbEntityStore.get(phrases, _txn.get(), phraseEntry, phraseIdEntry, null);
            if (status == OperationStatus.SUCCESS) {
                result = Bindings.entryToCompressedInt(phraseIdEntry);
            }
            if (result < 0 && create) {
                result = (int) _textStore.getSequence(PHRASE_ID_SEQUENCE).increment();
                phrases.put(checkTxn(), phraseEntry, Bindings.compressedIntToEntry(result));
            }
            if (result >= 0) {
                synchronized (_phraseCache) {
                    // Another thread may have cached this key in the meantime; the existing entry
                    // is kept.
                    if (_phraseCache.getObject(cacheKey) == null) {
                        _phraseCache.cacheObject(cacheKey, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tokenizes one field with the main analyzer, adding each term id, and each phrase id for
     * adjacent token pairs, to the document's sets. It also records each original surface form
     * that differs from the analyzed term by more than letter case.
     */
    private void indexField(@NotNull final String fieldText,
                            @NotNull final IntSkipList documentTerms,
                            @NotNull final IntSkipList documentPhrases) throws Exception {
        int lastTermId = -1, lastEndOffset = -1;
        final TokenStream stream = getAnalyzer().tokenStream("", new StringReader(fieldText));
        for (Token token = stream.next(new Token()); token != null; token = stream.next(token)) {
            final String term = token.term();
            final int termId = getTermId(term, true);
            if (documentTerms.search(termId) == null) {
                documentTerms.add(termId);
            }
            final int startOffset = token.startOffset();
            final int endOffset = token.endOffset();
            // A phrase forms only when this field already had a previous token and the gap is
            // small enough: a token ending at 40 followed by one starting at 45 gives 40 + 23 >
            // 45, so the pair is recorded.
            if (lastTermId >= 0 && lastEndOffset + PHRASE_BREAKING_DISTANCE > startOffset) {
                final int phraseId = getPhraseId(lastTermId, termId, true);
                if (documentPhrases.search(phraseId) == null) {
                    documentPhrases.add(phraseId);
                }
            }
            // The surface form is cut from the original text by the token's offsets; if the
            // analyzer turned "Running" into "run", the form "running" is stored under run's id,
            // while "Run", equal ignoring case, is skipped.
            final String termForm = fieldText.substring(startOffset, endOffset);
            if (!term.equalsIgnoreCase(termForm)) {
                updateForm(termId, termForm);
            }

            // The previous term moves forward on every token, even when no phrase formed, so a
            // long gap only breaks the pair that spans it.
            lastTermId = termId;
            lastEndOffset = endOffset;
        }
    }

    /**
     * Reads the document's stored term id list, deletes that record and removes the doc id from
     * each term's posting list, then does the same for phrases. The lists are fetched with their
     * dirty maps, so the removals reach the database only at commit. A document with no stored
     * list is skipped for that half.
     */
    private void deleteDocumentImpl(final long docId) throws Exception {
        // remove doc id from doc-id-lists of associated terms
        final DatabaseEntry docIdEntry = Bindings.compressedLongToEntry(docId);
        final Database documentTerms = _documentTerms.getDatabase();
        final DatabaseEntry termListEntry = new DatabaseEntry();
        // This read goes through checkTxn, so deleting without an open transaction throws.
        if (BerkeleyDbEntityStore.get(documentTerms, checkTxn(), docIdEntry, termListEntry, null) == OperationStatus.SUCCESS) {
            final IntSkipList terms = TextIndexBindings.entryToTermIdList(termListEntry);
            // deassociate document from all terms
            documentTerms.delete(checkTxn(), docIdEntry);
            for (IntSkipList.SkipListNode node = terms.getMinimumNode(); node != null; node = terms.getNext(node)) {
                getPostingList(_termPostingLists, _dirtyTermPostingLists, _termPostingListsCache, node.getKey()).remove(docId);
            }
        }

        // remove doc id from doc-id-lists of associated phrases
        final Database documentPhrases = _documentPhrases.getDatabase();
        final DatabaseEntry phraseListEntry = new DatabaseEntry();
        if (BerkeleyDbEntityStore.get(documentPhrases, checkTxn(), docIdEntry, phraseListEntry, null) == OperationStatus.SUCCESS) {
            // Phrase id lists use the same encoding as term id lists.
            final IntSkipList phrases = TextIndexBindings.entryToTermIdList(phraseListEntry);
            // deassociate document from all phrases
            documentPhrases.delete(checkTxn(), docIdEntry);
            for (IntSkipList.SkipListNode node = phrases.getMinimumNode(); node != null; node = phrases.getNext(node)) {
                getPostingList(_phrasePostingLists, _dirtyPhrasePostingLists, _phrasePostingListsCache, node.getKey()).remove(docId);
            }
        }
    }

    /**
     * Stores the sorted term and phrase id sets under the doc id and adds the doc id to each
     * matching posting list. The per-document put replaces any earlier list without touching the
     * old posting lists, which is why indexDocumentImpl removes a reindexed document's old
     * occurrences first.
     */
    private void saveOccurences(final long docId,
                                @NotNull final IntSkipList termIds,
                                @NotNull final IntSkipList phraseIds) throws DatabaseException {
        final DatabaseEntry docIdEntry = Bindings.compressedLongToEntry(docId);
        // save terms used in document
        _documentTerms.getDatabase().put(checkTxn(), docIdEntry, TextIndexBindings.termIdListToEntry(termIds));
        // update posting list for each term
        for (IntSkipList.SkipListNode node = termIds.getMinimumNode(); node != null; node = termIds.getNext(node)) {
            getPostingList(_termPostingLists, _dirtyTermPostingLists, _termPostingListsCache, node.getKey()).add(docId);
        }
        // save phrases used in document
        _documentPhrases.getDatabase().put(checkTxn(), docIdEntry, TextIndexBindings.termIdListToEntry(phraseIds));
        // update posting list for each phrase
        for (IntSkipList.SkipListNode node = phraseIds.getMinimumNode(); node != null; node = phraseIds.getNext(node)) {
            getPostingList(_phrasePostingLists, _dirtyPhrasePostingLists, _phrasePostingListsCache, node.getKey()).add(docId);
        }
    }

    /**
     * Records that a form belongs to termId. The cache skips all work when this exact form was
     * last seen with the same term id. Otherwise the cache is updated and the lowercased form is
     * stored as a duplicate under the term id, unless getSearchBoth already finds that exact pair.
     */
    private void updateForm(final int termId, @NotNull final String form) throws DatabaseException {
        final Integer aTerm = _termFormsCache.tryKey(form);
        if (aTerm == null || termId != aTerm) {
            _termFormsCache.cacheObject(form, termId);
            final Database termForms = _termForms.getDatabase();
            final DatabaseEntry termIdEntry = Bindings.compressedIntToEntry(termId);
            final DatabaseEntry formEntry = Bindings.stringToEntry(form.toLowerCase());
            final OperationStatus status = BerkeleyDbEntityStore.getSearchBoth(termForms, _txn.get(), termIdEntry, formEntry, null);
            if (status == OperationStatus.NOTFOUND) termForms.put(checkTxn(), termIdEntry, formEntry);
        }
    }

    /**
     * Returns the given base form plus every form stored for its term id; an unknown term yields a
     * set holding only the base form.
     */
    private Set<String> getAllForms(@NotNull final String primitiveForm) throws Exception {
        final Set<String> result = new HashSet<String>();
        result.add(primitiveForm);
        final int termId = getTermId(primitiveForm, false);
        if (termId >= 0) {
            final Database termForms = _termForms.getDatabase();
            final DatabaseEntry termIdEntry = Bindings.compressedIntToEntry(termId);
            final DatabaseEntry formEntry = new DatabaseEntry();
            final BerkeleyDbCursor cursor = BerkeleyDbCursor.open(termForms, _txn.get(), null);
            try {
                OperationStatus status = cursor.getSearchKeyRange(termIdEntry, formEntry, null);
                // getSearchKeyRange can land on a later key when this term id has no forms, so the
                // key is checked on every step, the first included.
                while (status == OperationStatus.SUCCESS && termId == Bindings.entryToCompressedInt(termIdEntry)) {
                    result.add(StringBinding.entryToString(formEntry));
                    status = cursor.getNext(termIdEntry, formEntry, null);
                }
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Folds clauses left to right. MUST clauses intersect with the running result, and an EMPTY
     * MUST result returns EMPTY at once; SHOULD clauses are joined in, and MUST_NOT clauses don't
     * affect the result. For example, +a b +c gives c intersected with the join of a and b.
     */
    @NotNull
    private HitsIterable processBooleanQuery(@NotNull final BooleanQuery bq) throws Exception {
        HitsIterable it = null;
        for (final BooleanClause clause : bq.getClauses()) {
            final BooleanClause.Occur occur = clause.getOccur();
            final HitsIterable subHits = processQuery(clause.getQuery());
            if (occur == BooleanClause.Occur.MUST) {
                if (subHits == HitsIterable.EMPTY) {
                    return HitsIterable.EMPTY;
                }
                if (it == null) {
                    it = subHits;
                } else {
                    it = subHits.intersect(it);
                }
            } else if (occur == BooleanClause.Occur.SHOULD) {
                if (subHits != HitsIterable.EMPTY) {
                    if (it == null) {
                        it = subHits;
                    } else {
                        it = it.join(subHits);
                    }
                }
            }
        }
        return it == null ? HitsIterable.EMPTY : it;
    }

    /**
     * Collects the term ids whose text starts with the prefix, or with its stemmed form, and
     * combines their hits in one balanced join; no matching term gives EMPTY.
     */
    @NotNull
    private HitsIterable processPrefixQuery(@NotNull final PrefixQuery pq) throws Exception {
        final Term prefix = pq.getPrefix();
        final int[] termIdsByPrefix = getTermIdsByPrefix(prefix.text());
        final List<HitsIterable> listOfHits = new ArrayList<HitsIterable>(termIdsByPrefix.length);
        for (int termId : termIdsByPrefix) {
            listOfHits.add(searchTermOccurences(termId));
        }
        return listOfHits.size() == 0 ? HitsIterable.EMPTY : JoinHitsIterable.getBalancedJoin(this, listOfHits);
    }

    /**
     * Matches a phrase by intersecting the hits of each consecutive term pair's phrase id: for "a
     * b c" the result is the documents holding both the (a, b) and (b, c) phrases. A one-term
     * phrase falls back to that term's hits, and any unknown term, unknown pair or empty pair
     * result returns EMPTY.
     */
    @NotNull
    private HitsIterable processPhraseQuery(@NotNull final PhraseQuery pq) throws Exception {
        final Term[] terms = pq.getTerms();
        if (terms.length == 0) {
            return HitsIterable.EMPTY;
        }
        int lastTermId, termId, phraseId;
        lastTermId = getTermId(terms[0].text(), false);
        if (terms.length == 1) {
            return searchTermOccurences(lastTermId);
        }
        HitsIterable hits, it = null;
        for (int i = 1; i < terms.length; i++) {
            termId = getTermId(terms[i].text(), false);
            if (termId < 0) {
                return HitsIterable.EMPTY;
            }
            phraseId = getPhraseId(lastTermId, termId, false);
            if (phraseId < 0) {
                return HitsIterable.EMPTY;
            }
            hits = searchPhraseOccurences(phraseId);
            if (hits == HitsIterable.EMPTY) {
                return HitsIterable.EMPTY;
            }
            if (it == null) {
                it = hits;
            } else {
                it = hits.intersect(it);
            }
            lastTermId = termId;
        }
        return it == null ? HitsIterable.EMPTY : it;
    }

    /**
     * Scans a terms table with a cursor from the first key not less than the adjusted prefix and
     * collects ids while keys still start with it. The break on the first non-matching key relies
     * on keys sharing a prefix being next to each other in the table's order.
     */
    private int[] getTermIdsByPrefix(@NotNull final String prefix,
                                     @NotNull final String stemmedPrefix,
                                     @NotNull final Database terms) throws DatabaseException {
        // todo use a stemmer which does not change the word length
        if (prefix.length() == 0) {
            return EMPTY_INT_ARRAY;
        }
        // The stemmed prefix is used when it is a prefix or a suffix of the raw one, otherwise the
        // raw prefix is kept. The endsWith case serves suffix searches, where both arrive
        // reversed: if "ings" stems to "ing", the strings are "sgni" and "gni", and "gni" is
        // searched.
        final String adjustedPrefix = prefix.startsWith(stemmedPrefix) || prefix.endsWith(stemmedPrefix) ?
                stemmedPrefix : prefix;
        final DatabaseEntry termEntry = Bindings.stringToEntry(adjustedPrefix);
        final DatabaseEntry termIdEntry = new DatabaseEntry();
        // The list is created lazily, so a miss allocates nothing and returns the shared empty
        // array.
        IntArrayList result = null;
        final BerkeleyDbCursor cursor = BerkeleyDbCursor.open(terms, _txn.get(), null);
        try {
            for (OperationStatus status = cursor.getSearchKeyRange(termEntry, termIdEntry, null); status == OperationStatus.SUCCESS;
                 status = cursor.getNext(termEntry, termIdEntry, null)) {
                final String term = StringBinding.entryToString(termEntry);
                if (!term.startsWith(adjustedPrefix)) {
                    break;
                }
                if (result == null) {
                    result = new IntArrayList();
                }
                result.add(Bindings.entryToCompressedInt(termIdEntry));
            }
        }
        finally {
            cursor.close();
        }
        return result == null ? EMPTY_INT_ARRAY : result.toArray();
    }

    /**
     * Handles "*text" wildcards as suffix searches: it strips one leading "*", finds term ids by
     * suffix through the reversed-terms table and joins their hits; any other wildcard characters
     * left in the text are matched literally.
     */
    @NotNull
    private HitsIterable processSuffixQuery(@NotNull final WildcardQuery wcq) throws Exception {
        final Term suffix = wcq.getTerm();
        String suffixText = suffix.text();
        if (suffixText.startsWith("*")) {
            suffixText = suffixText.substring(1);
        }

        final int[] termIdsByPrefix = getTermIdsBySuffix(suffixText);
        final List<HitsIterable> listOfHits = new ArrayList<HitsIterable>(termIdsByPrefix.length);
        for (int termId : termIdsByPrefix) {
            listOfHits.add(searchTermOccurences(termId));
        }
        return listOfHits.size() == 0 ? HitsIterable.EMPTY : JoinHitsIterable.getBalancedJoin(this, listOfHits);
    }

    /**
     * An unknown term's -1 maps to the shared EMPTY, which boolean and phrase processing test for
     * by identity.
     */
    @NotNull
    private HitsIterable searchTermOccurences(final int termId) throws Exception {
        return termId >= 0 ? new PostingListIterable(this, _termPostingLists, termId) : HitsIterable.EMPTY;
    }

    /**
     * Same as the term search, but over the phrase posting lists.
     */
    @NotNull
    private HitsIterable searchPhraseOccurences(final int phraseId) throws Exception {
        return phraseId >= 0 ? new PostingListIterable(this, _phrasePostingLists, phraseId) : HitsIterable.EMPTY;
    }

    /**
     * Only the term forms table allows duplicate keys, since one term id holds many forms.
     */
    private void openTables() throws Exception {
        _documents = new TwoColumnTable(_textStore, DOCUMENTS_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        _terms = new SingleColumnTable(_textStore, TERMS_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        _termsReversed = new SingleColumnTable(_textStore, TERMS_REVERSED_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        _phrases = new SingleColumnTable(_textStore, PHRASES_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        _termForms = new SingleColumnTable(_textStore, TERM_FORMS_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING);
        _termPostingLists = new SingleColumnTable(_textStore, TERM_POSTING_LISTS_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        _phrasePostingLists = new SingleColumnTable(_textStore, PHRASE_POSTING_LISTS_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        _documentTerms = new SingleColumnTable(_textStore, DOCUMENT_TERMS_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
        _documentPhrases = new SingleColumnTable(_textStore, DOCUMENT_PHRASES_TABLE, BerkeleyDbLightweightStore.DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING);
    }

    /**
     * Closes the tables in the order they were opened; openTables must run before they are used
     * again, as clearIndexImpl does.
     */
    private void closeTables() throws DatabaseException {
        _documents.close();
        _terms.close();
        _termsReversed.close();
        _phrases.close();
        _termForms.close();
        _termPostingLists.close();
        _phrasePostingLists.close();
        _documentTerms.close();
        _documentPhrases.close();
    }

    /**
     * Character-level reversal used for the reversed-terms table, so "index" becomes "xedni".
     */
    private static String reverse(@NotNull final String s) {
        final StringBuilder builder = new StringBuilder(s.length());
        builder.append(s);
        return builder.reverse().toString();
    }

    /**
     * Runs the word through the main analyzer and returns the first token's text; when the
     * analyzer yields no token the word is returned unchanged, and any tokens after the first are
     * ignored.
     */
    private String stemSingleWord(@NotNull final String word) throws IOException {
        String result = word;
        TokenStream tokenStream = getAnalyzer().tokenStream("", new StringReader(word));
        Token token = tokenStream.next(new Token());
        if (token != null) {
            result = token.termText();
        }
        return result;
    }

    /**
     * Every write goes through here: it returns this thread's transaction or throws when none is
     * open, for instance when an update runs outside a job begun by beforeProcessingJobInternal.
     */
    private Transaction checkTxn() {
        final Transaction txn = _txn.get();
        if (txn == null) {
            throw new RuntimeException("Index update needs a transaction.");
        }
        return _txn.get();
    }
}
