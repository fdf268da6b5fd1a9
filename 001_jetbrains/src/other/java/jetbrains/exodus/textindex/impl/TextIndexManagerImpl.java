/*
 * Keeps a Lucene full-text index of entities in a persistent store, with flags choosing whether it
 * lives in the store's environment, a debug variant of it, or memory. Each entity becomes one
 * document: one analyzed field per extractor, an "entire_doc" field joining all texts, an optional
 * "code" field cut from wiki code blocks, and a stored id term that finds the document for
 * replacement or deletion. Writes go through one IndexWriter that beforeCommit commits, closes and
 * nulls, and that the next processing job reopens. Readers share a volatile reference-counted
 * searcher that afterCommit may replace, and a single-entity in-memory index answers per-entity
 * query checks.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.TreeSet;
import java.util.regex.Pattern;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;
import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;
import jetbrains.exodus.lucene.DebugExodusDirectory;
import jetbrains.exodus.lucene.ExodusDirectory;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.Settings;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.RAMDirectory;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the {@linkplain TextIndexManagerBase} base class which reflects long-living text indices at
 * the persistence level.
 */
public class TextIndexManagerImpl extends TextIndexManagerBase {

    @NotNull
    @NonNls
    private static final String DEBUG_DIRECTORY_SETTING = "jetbrains.dnq.textIndex.debugDirectory";

    @NotNull
    @NonNls
    private static final String RAM_DIRECTORY_SETTING = "jetbrains.dnq.textIndex.RAMDirectory";

    @NotNull
    @NonNls
    private static final String STOP_WORD_EXCEPTIONS_SETTING = "jetbrains.dnq.textIndex.stopWordExceptions";

    @NotNull
    @NonNls
    private static final String ENTITY_ID_FIELD = "entity_id";

    @NotNull
    @NonNls
    private static final String CODE_FIELD = "code";

    @NotNull
    @NonNls
    private static final String START_CODE_WIKI_ELEMENT = "{code";

    @NotNull
    @NonNls
    private static final String END_CODE_WIKI_ELEMENT = "{code}";

    private static final Pattern ID_SPLIT_PATTERN = Pattern.compile("z");

    private static final Pattern STOP_WORD_SPLIT_PATTERN = Pattern.compile(",");

    // period in ticks after which new IndexSearcher will be calculated; is hard coded
    private static final int INDEX_SEARCHER_LIFE_DURATION = 60000;

    /**
     * Built once at class load, so a new value of the system property needs a restart. A TreeSet
     * sorts and de-duplicates the words: a property of "to,as" gives ["as", "to"], and the fixed
     * order keeps the saved string comparable in shouldRebuild.
     */
    private static final String[] STOP_WORD_EXCEPTIONS = mergeStopWordExceptions(
            "as", System.getProperty(STOP_WORD_EXCEPTIONS_SETTING));

    /**
     * Opened by createDirectory, closed in close and doClearIndex; every writer and searcher below
     * reads this one directory.
     */
    private Directory directory;
    /**
     * Null from beforeCommit until the next beforeProcessingJobInternal or processorStarted opens
     * a new one; close relies on it being null to prove the last batch was committed.
     */
    private IndexWriter indexWriter;
    /**
     * Replaced as a whole by invalidateIndexSearcher; readers must take it through
     * getEmployedIndexSearcherReference and dismiss it when done.
     */
    private volatile IndexSearcherReference indexSearcherRef;
    private long indexSearcherBirthTicks;
    /**
     * Holds the in-memory index of the last entity checked by matchesQuery; the soft reference
     * lets the collector reclaim it, after which it is rebuilt.
     */
    private volatile Pair<EntityId, SoftReference<Directory>> tempIndexRecord;

    public TextIndexManagerImpl(@NotNull DataEnvironment environment,
                                @NotNull TextIndexMetaData textIndexMetaData,
                                @NotNull PersistentEntityStoreImpl store,
                                @NotNull TransientEntityStore transientStore,
                                @NotNull DecoratorJob transactionalDecoratorJob) throws Exception {
        super(environment, textIndexMetaData, store, transientStore, transactionalDecoratorJob);
        // Query and text analyzers get the same exceptions, so a word kept while indexing is also
        // kept while searching.
        getQueryAnalyzer().setStopWordExceptions(STOP_WORD_EXCEPTIONS);
        getTextAnalyzer().setStopWordExceptions(STOP_WORD_EXCEPTIONS);
        // The directory must exist before the base class starts processing, since processorStarted
        // opens a writer on it.
        createDirectory();
        indexSearcherRef = null;
        indexSearcherBirthTicks = 0;
    }

    @Override
    protected void initSettings() {
        super.initSettings();
        // The saved list is what shouldRebuild later compares against.
        Settings.set(internalSettings, STOP_WORD_EXCEPTIONS_SETTING, stopWordExceptionsStringValue(STOP_WORD_EXCEPTIONS));
    }

    @Override
    protected boolean shouldRebuild() {
        if (super.shouldRebuild()) {
            return true;
        }
        final String stopWordExceptions = stopWordExceptionsStringValue(STOP_WORD_EXCEPTIONS);
        final String stopWordExceptionsSaved = Settings.get(internalSettings, STOP_WORD_EXCEPTIONS_SETTING);
        // A missing saved value counts as a change, so an index without this setting is rebuilt.
        if (stopWordExceptionsSaved != null && stopWordExceptionsSaved.equals(stopWordExceptions)) {
            return false;
        }
        logInfo("List of stop word exceptions changed: ", stopWordExceptions, " was: " + stopWordExceptionsSaved);
        return true;
    }

    @Override
    public void close() {
        logInfo("Closing...");
        // Indexing is resumed first so finish can process queued work before shutdown.
        if (isSuspended()) {
            resumeIndexing();
        }
        finish();
        logInfo("Queries cache hit rate: ", queriesCache.hitRate() * 100, "%");
        // finish is expected to end with a commit, which nulls the writer in beforeCommit; a
        // writer left open means uncommitted documents.
        if (indexWriter != null) {
            throw new RuntimeException("IndexWriter not committed");
        }
        try {
            directory.close();
        } catch (IOException e) {
            throw new PhysicalLayerException(e);
        }
        super.close();
    }


    @Override
    public boolean matchesQuery(@NotNull final Entity entity, @NotNull final String queryString) {
        return matchesQuery(entity, queryString, "entire_doc");
    }

    @Override
    public boolean matchesQuery(@NotNull final Entity entity, @NotNull final String queryString, @NotNull final String field) {
        Directory tempIndex;
        try {
            final Pair<EntityId, SoftReference<Directory>> tempIndexRecord = this.tempIndexRecord;
            tempIndex = null;
            // The cache is reused only for the same entity id and only while the soft reference
            // has not been cleared.
            if (tempIndexRecord != null && tempIndexRecord.getFirst().equals(entity.getId())) {
                tempIndex = tempIndexRecord.getSecond().get();
            }
            if (tempIndex == null) {
                tempIndex = new RAMDirectory();
                final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(LUCENE_VERSION, getTextAnalyzer());
                final IndexWriter indexWriter = new IndexWriter(tempIndex, indexWriterConfig);
                // The temporary document has no entity_id field because this index holds one
                // entity only.
                indexWriter.addDocument(createSingleDocument(entity, getEntityMetaData(entity)));
                indexWriter.close();
                this.tempIndexRecord = new Pair<EntityId, SoftReference<Directory>>(entity.getId(), new SoftReference<Directory>(tempIndex));
            }
            final IndexReader indexReader = IndexReader.open(tempIndex);
            final IndexSearcher indexSearcher = new IndexSearcher(indexReader);
            try {
                // One hit is enough to answer, so the search asks for at most one result; a limit
                // of -1 is passed to getQuery.
                return indexSearcher.search(getQuery(queryString, field, -1), 1).totalHits > 0;
            } finally {
                indexSearcher.close();
            }
        } catch (IOException e) {
            logError("Failed to check if entity(" + entity + ") matches query: '" + queryString + '\'', e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public EntityIterable findSimilar(@NotNull final Entity entity) {
        return new SimilarResultsEntityIterable(this, entity);
    }

    /**
     * @return total number of documents in storage.
     */
    @Override
    public long totalDocs() {
        final IndexSearcherReference indexSearcherRef = getEmployedIndexSearcherReference();
        try {
            // numDocs counts live documents only, excluding deleted ones still in segments.
            return indexSearcherRef.get().getIndexReader().numDocs();
        } finally {
            indexSearcherRef.dismiss();
        }
    }

    @Override
    protected void doClearIndex() throws Exception {
        try {
            // A failed close is only logged so clearing can still go on.
            directory.close();
        } catch (IOException e) {
            logError("Failed to close Lucene directory", e);
        }
        internalSettings.close();
        environment.clear();
        // Settings are written anew after the environment is cleared, and the directory is
        // reopened on the empty environment before processorStarted opens a writer.
        this.initSettings();
        createDirectory();
        processorStarted();
    }

    @Override
    public void indexDocumentImpl(@NotNull final Entity entity, @NotNull final TextIndexEntityMetaData entityMetaData) throws Exception {
        final EntityId id = entity.getId();
        // Deleting by id first makes re-indexing a replacement rather than a duplicate.
        deleteDocumentImpl(id);
        final Document doc = createSingleDocument(entity, entityMetaData);
        // Stored so getDocumentEntityId can read it back, and not analyzed so the exact term query
        // in getEntityIdQuery matches it.
        doc.add(new Field(ENTITY_ID_FIELD, entityIdTerm(id), Field.Store.YES, Field.Index.NOT_ANALYZED));
        indexWriter.addDocument(doc);
    }

    @Override
    public void deleteDocumentImpl(@NotNull final EntityId id) throws Exception {
        indexWriter.deleteDocuments(getEntityIdQuery(id));
    }

    @Override
    public void queueDeletionOfObsoleteDocuments(@NotNull final StoreSession session) throws Exception {
        final IndexSearcherReference indexSearcherRef = getEmployedIndexSearcherReference();
        try {
            final IndexSearcher indexSearcher = indexSearcherRef.get();
            // Scans every document number of the searcher's snapshot, including slots of deleted
            // documents, which are skipped.
            for (int docId = 0; docId < indexSearcher.getIndexReader().maxDoc(); ++docId) {
                if (indexSearcher.getIndexReader().isDeleted(docId)) {
                    continue;
                }
                final Document document = indexSearcher.doc(docId);
                final EntityId id = getDocumentEntityId(document);
                if (id != null) {
                    try {
                        // Used only for its exception: an entity removed from the database has its
                        // document queued for deletion.
                        session.getEntity(id);
                    } catch (EntityRemovedInDatabaseException e) {
                        deleteDocument(id);
                    }
                }
            }
        } finally {
            indexSearcherRef.dismiss();
        }
    }

    /**
     * Employs the current searcher reference and returns it only when its user count exceeds one
     * after employing; a count of one means no other holder keeps it alive, so it is dismissed and
     * the field read again, which can pick up a reference that invalidateIndexSearcher installed
     * meanwhile.
     */
    IndexSearcherReference getEmployedIndexSearcherReference() {
        while (true) {
            final IndexSearcherReference result = indexSearcherRef;
            result.employ();
            if (result.getUserCount() > 1) {
                return result;
            }
            result.dismiss();
        }
    }

    @Override
    protected boolean isIndexed(@NotNull final EntityId id) throws Exception {
        final IndexSearcherReference indexSearcherRef = getEmployedIndexSearcherReference();
        try {
            // Requires exactly one document for the id; zero or duplicates both count as not
            // indexed.
            return indexSearcherRef.get().search(getEntityIdQuery(id), 1).totalHits == 1;
        } finally {
            indexSearcherRef.dismiss();
        }
    }

    @Override
    protected void beforeCommit() throws Exception {
        // Commit before close so the batch is durable; the null then tells close and
        // beforeProcessingJobInternal that no writer is open.
        indexWriter.commit();
        indexWriter.close();
        indexWriter = null;
    }

    @Override
    protected void afterCommit() throws Exception {
        // The birth time is compared with System.currentTimeMillis, so the 60000 limit means 60
        // seconds; the searcher is rebuilt when none exists or the limit has passed.
        if (indexSearcherRef == null || System.currentTimeMillis() > indexSearcherBirthTicks + INDEX_SEARCHER_LIFE_DURATION) {
            invalidateIndexSearcher();
        }
    }

    @Override
    protected EntityIterable getSearchResults(@NotNull final Query query, int entityTypeId) throws IOException {
        return new SearchResultsEntityIterable(this, query, entityTypeId);
    }

    @Override
    public void beforeProcessingJobInternal() {
        super.beforeProcessingJobInternal();
        if (indexWriter == null) {
            createIndexWriter();
        }
    }

    @Override
    protected void processorStarted() {
        // Base processing starts only if a writer could be opened; on failure createIndexWriter
        // has already logged the error.
        beginWriteIndexTransaction();
        if (createIndexWriter()) {
            super.processorStarted();
        }
    }

    void invalidateIndexSearcher() throws IOException {
        final IndexSearcherReference indexSearcherRef = this.indexSearcherRef;
        // The new reference is published before the old one is dismissed, so a reader never sees
        // the field empty; readers still holding the old one keep using it until they dismiss it.
        this.indexSearcherRef = new IndexSearcherReference(this, directory);
        if (indexSearcherRef != null) {
            indexSearcherRef.dismiss();
        }
    }

    private Document createSingleDocument(@NotNull final Entity entity, @NotNull final TextIndexEntityMetaData entityMetaData) {
        final Document doc = new Document();
        final TextIndexMetaData.RemoveWikiFunction removeWikiFunction = getMetaData().getRemoveWikiFunction();
        final StringBuilder entireDocumentBuilder = new StringBuilder();
        for (final String fieldName : entityMetaData.getFieldNames()) {
            final FieldTextExtractor fieldTextExtractor = entityMetaData.getFieldTextExtractor(fieldName);
            if (fieldTextExtractor == null) {
                throw new RuntimeException("No field text extractor for '" + fieldName + '\'');
            }
            final String fieldText = fieldTextExtractor.getText(entity);
            // Null or empty texts add neither a field nor text to the entire document.
            if (fieldText != null && fieldText.length() != 0) {
                doc.add(new Field(fieldName, removeWikiFunction.removeWiki(fieldText), Field.Store.NO, Field.Index.ANALYZED));
                // Each field's raw text, wiki markup included, goes after the separator " a the ",
                // so code blocks can be found below before wiki is removed.
                entireDocumentBuilder.append(" a the ");
                entireDocumentBuilder.append(fieldText);
            }
        }
        // add code extracted from wiki text
        StringBuilder codeBuilder = null;
        final String entireDocumentText = entireDocumentBuilder.toString();
        // For "x {code:java}foo{code} y" the start is found at "{code:java}", moved to its closing
        // '}', and the end at "{code}", so "}foo" is taken; the next search begins one character
        // past the end's '{'.
        for (int startIndex = 0; ; ) {
            startIndex = entireDocumentText.indexOf(START_CODE_WIKI_ELEMENT, startIndex);
            if (startIndex < 0) {
                break;
            }
            startIndex = entireDocumentText.indexOf('}', startIndex + START_CODE_WIKI_ELEMENT.length());
            if (startIndex < 0) {
                break;
            }
            int endIndex = entireDocumentText.indexOf(END_CODE_WIKI_ELEMENT, startIndex + 1);
            if (endIndex < 0) {
                // An unclosed code block runs to the end of the text.
                endIndex = entireDocumentText.length();
            }
            if (codeBuilder == null) {
                codeBuilder = new StringBuilder();
            } else {
                codeBuilder.append(' ');
            }
            codeBuilder.append(entireDocumentText.substring(startIndex, endIndex));
            startIndex = endIndex + 1;
        }
        if (codeBuilder != null) {
            doc.add(new Field(CODE_FIELD, codeBuilder.toString(), Field.Store.NO, Field.Index.ANALYZED));
        }
        doc.add(new Field("entire_doc", removeWikiFunction.removeWiki(entireDocumentText), Field.Store.NO, Field.Index.ANALYZED));
        return doc;
    }

    private void createDirectory() throws IOException {
        final NoLockFactory noLockFactory = NoLockFactory.getNoLockFactory();
        // The debug flag wins over the RAM flag; with neither set, the directory is kept in the
        // data environment.
        if (Boolean.getBoolean(DEBUG_DIRECTORY_SETTING)) {
            directory = new DebugExodusDirectory(environment, StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES, noLockFactory);
        } else if (Boolean.getBoolean(RAM_DIRECTORY_SETTING)) {
            directory = new RAMDirectory();
        } else {
            directory = new ExodusDirectory(environment, StoreConfiguration.DBCONFIG_WITHOUT_DUPLICATES, noLockFactory);
        }
    }

    private boolean createIndexWriter() {
        final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(LUCENE_VERSION, getTextAnalyzer());
        final SerialMergeScheduler mergeScheduler = new SerialMergeScheduler();
        indexWriterConfig.setMergeScheduler(mergeScheduler);
        // With this document limit and the RAM limit disabled, the writer does not flush by count
        // or size, so added documents stay buffered until commit.
        indexWriterConfig.setMaxBufferedDocs(Integer.MAX_VALUE);
        indexWriterConfig.setRAMBufferSizeMB(-1.0);
        // Merges run in the calling thread with a single thread state; merge factor 3 merges
        // often, and compound files are off.
        indexWriterConfig.setMaxThreadStates(1);
        final LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();
        mergePolicy.setMergeFactor(3);
        mergePolicy.setUseCompoundFile(false);
        mergePolicy.setCalibrateSizeByDeletes(false);
        indexWriterConfig.setMergePolicy(mergePolicy);
        try {
            // On an IOException the field keeps its previous value and false is returned.
            indexWriter = new IndexWriter(directory, indexWriterConfig);
            return true;
        } catch (IOException e) {
            logError(e.getLocalizedMessage(), e);
        }
        return false;
    }

    private static String[] mergeStopWordExceptions(@NotNull final String hardCodedExceptions,
                                                    @Nullable final String configuredExceptions) {
        final TreeSet<String> set = new TreeSet<String>();
        // A comma-separated list; with the hard-coded "as" this is one word.
        for (String nonStopWord : STOP_WORD_SPLIT_PATTERN.split(hardCodedExceptions)) {
            set.add(nonStopWord);
        }
        if (configuredExceptions != null) {
            for (String nonStopWord : STOP_WORD_SPLIT_PATTERN.split(configuredExceptions)) {
                set.add(nonStopWord);
            }
        }
        return set.toArray(new String[set.size()]);
    }

    private static String stopWordExceptionsStringValue(String[] exceptions) {
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        // Joins the sorted words with commas, the same separator mergeStopWordExceptions splits
        // on.
        for (String stopWordException : exceptions) {
            if (!first) {
                builder.append(',');
            }
            builder.append(stopWordException);
            first = false;
        }
        return builder.toString();
    }

    private static Query getEntityIdQuery(@NotNull final EntityId id) {
        return new TermQuery(new Term(ENTITY_ID_FIELD, entityIdTerm(id)));
    }

    private static String entityIdTerm(@NotNull final EntityId id) {
        // Type id, the letter 'z', then local id, so type 3 and local id 42 give "3z42";
        // getDocumentEntityId splits on the same letter.
        final StringBuilder termBuilder = new StringBuilder(10);
        termBuilder.append(id.getTypeId());
        termBuilder.append('z'); // just some symbol that unlikely to be met in entity id
        termBuilder.append(id.getLocalId());
        return termBuilder.toString();
    }

    @SuppressWarnings({"ErrorNotRethrown"})
    @Nullable
    public static EntityId getDocumentEntityId(@NotNull final Document doc) {
        try {
            final String term = doc.get(ENTITY_ID_FIELD);
            final String[] idParts = ID_SPLIT_PATTERN.split(term);
            // Anything other than exactly two parts cannot come from entityIdTerm.
            if (idParts.length != 2) {
                return null;
            }
            final int entityTypeId = Integer.parseInt(idParts[0]);
            final long entityLocalId = Long.parseLong(idParts[1]);
            return new PersistentEntityId(entityTypeId, entityLocalId);
        } catch (Throwable t) {
            // don't throw any exceptions here
        }
        return null;
    }
}
