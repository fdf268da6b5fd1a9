/*
 * Maintains a Lucene full-text index of entities, stored in an Exodus-backed, debug or in-memory
 * directory. Indexing replaces each entity's document, keyed by a "typeIdzlocalId" term, through a
 * single IndexWriter. beforeCommit commits and closes that writer, and beforeProcessingJobInternal
 * or processorStarted opens it again. After a commit, readers share an IndexSearcherReference that
 * is employed before use, dismissed afterwards, and swapped out by invalidateIndexSearcher.
 * matchesQuery instead tests one entity against a query in a throwaway in-memory index, cached by
 * a soft reference.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.textindex.Settings;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.database.persistence.ContextualEnvironment;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import jetbrains.exodus.exceptions.ExodusException;
import jetbrains.exodus.lucene.DebugExodusDirectory;
import jetbrains.exodus.lucene.ExodusDirectory;
import jetbrains.exodus.textindex.FieldTextExtractor;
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
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.RAMDirectory;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
    private static final Pattern START_CODE_WIKI_ELEMENT = Pattern.compile("(([{]code[^\n}]*[}])|(^[`]{3,}[a-zA-Z0-9 \t]*[\n]))", Pattern.MULTILINE);

    @NotNull
    @NonNls
    private static final Pattern END_CODE_WIKI_ELEMENT = Pattern.compile("[{]code[}]");

    @NotNull
    @NonNls
    private static final Pattern ALTERNATIVE_END_CODE_WIKI_ELEMENT = Pattern.compile("^([`]){3,}", Pattern.MULTILINE);

    private static final String ID_SPLIT_STRING = "z";

    private static final Pattern ID_SPLIT_PATTERN = Pattern.compile(ID_SPLIT_STRING);

    private static final Pattern STOP_WORD_SPLIT_PATTERN = Pattern.compile(",");

    private static final int INDEX_SEARCHER_LIFE_DURATION = 60000;

    /**
     * Built once per class load from "as" plus the comma-separated system property. Example:
     * property "the,as" gives the sorted, duplicate-free array ["as","the"].
     */
    private static final String[] STOP_WORD_EXCEPTIONS = mergeStopWordExceptions("as", System.getProperty(STOP_WORD_EXCEPTIONS_SETTING));

    /**
     * Maps an entity type to the field names registered through setSimilarityIgnoredField; the set
     * for a type is created on its first registration.
     */
    private final Map<String, Set<String>> fieldsNotForSimilarity = new HashMap<String, Set<String>>();

    private Directory directory;
    /**
     * Null between beforeCommit and the next createIndexWriter call; close() requires it to be
     * null.
     */
    private IndexWriter indexWriter;
    /**
     * Stays null until the first invalidateIndexSearcher call, which afterCommit makes when the
     * field is null; readers go through getEmployedIndexSearcherReference.
     */
    private volatile IndexSearcherReference indexSearcherRef;
    private long indexSearcherBirthTicks;
    /**
     * Key is the entity id followed by its document's text, so a cached index is reused only for
     * an identical entity and text.
     */
    private volatile Pair<String, SoftReference<Directory>> tempIndexRecord;

    public TextIndexManagerImpl(@NotNull final ContextualEnvironment environment,
                                @NotNull final TextIndexMetaData metaData,
                                @NotNull final PersistentEntityStoreImpl store,
                                @NotNull final TransientEntityStore transientStore,
                                @NotNull final DecoratorJob decoratorJob) throws Exception {
        super(environment, metaData, store, transientStore, decoratorJob);
        // Both analyzers get the same exceptions, so query text and indexed text are tokenized
        // alike.
        getQueryAnalyzer().setStopWordExceptions(STOP_WORD_EXCEPTIONS);
        getTextAnalyzer().setStopWordExceptions(STOP_WORD_EXCEPTIONS);
        createDirectory();
        indexSearcherRef = null;
        indexSearcherBirthTicks = 0;
    }

    @Override
    protected void initSettings() {
        super.initSettings();
        // Stores the current exception list so shouldRebuild can compare it on a later start.
        Settings.set(internalSettings, STOP_WORD_EXCEPTIONS_SETTING, stopWordExceptionsStringValue(STOP_WORD_EXCEPTIONS));
    }

    @Override
    protected boolean shouldRebuild() {
        if (super.shouldRebuild()) {
            return true;
        }
        final String stopWordExceptions = stopWordExceptionsStringValue(STOP_WORD_EXCEPTIONS);
        final String stopWordExceptionsSaved = Settings.get(internalSettings, STOP_WORD_EXCEPTIONS_SETTING);
        // A null saved value means no list was ever stored, and it is treated like a changed list,
        // forcing a full rebuild.
        if (stopWordExceptionsSaved == null || !stopWordExceptionsSaved.equals(stopWordExceptions)) {
            log.info("List of stop word exceptions changed: " + stopWordExceptions + " was: " + stopWordExceptionsSaved);
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        log.info("Closing...");
        // Indexing is resumed before finish() runs.
        if (isSuspended()) {
            resumeIndexing();
        }
        finish();
        log.info("Queries cache hit rate: " + queriesCache.hitRate() * 100 + "%");
        // A writer that is still open means beforeCommit did not run after the last job, so
        // closing is refused rather than dropping buffered changes.
        if (indexWriter != null) {
            throw new RuntimeException("IndexWriter not committed");
        }
        try {
            directory.close();
        } catch (IOException e) {
            throw ExodusException.toExodusException(e);
        }
        super.close();
    }

    public boolean matchesQuery(@NotNull final Entity entity, @NotNull final String queryString) {
        // "entire_doc" is the field createSingleDocument fills with the text of every field joined
        // together.
        return matchesQuery(entity, queryString, "entire_doc");
    }

    public boolean matchesQuery(@NotNull final Entity entity, @NotNull final String queryString, @NotNull final String field) {
        try {
            // The cached single-entity RAM index is reused only for the same entity with the same
            // text, so a changed entity is matched as it is now.
            final Document document = createSingleDocument(entity, getEntityMetaData(entity));
            final String recordKey = entity.getId() + document.toString();
            // The volatile field is read once, so the key and the directory checked below belong to
            // the same pair.
            final Pair<String, SoftReference<Directory>> tempIndexRecord = this.tempIndexRecord;
            Directory tempIndex = null;
            if (tempIndexRecord != null && tempIndexRecord.getFirst().equals(recordKey)) {
                tempIndex = tempIndexRecord.getSecond().get();
            }
            // The garbage collector may clear the soft reference, and then the index is built
            // again. This document has no entity_id field.
            if (tempIndex == null) {
                tempIndex = new RAMDirectory();
                final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(LUCENE_VERSION, getTextAnalyzer());
                final IndexWriter indexWriter = new IndexWriter(tempIndex, indexWriterConfig);
                indexWriter.addDocument(document);
                indexWriter.close();
                this.tempIndexRecord = new Pair<String, SoftReference<Directory>>(recordKey, new SoftReference<Directory>(tempIndex));
            }
            final IndexSearcher indexSearcher = new IndexSearcher(IndexReader.open(tempIndex));
            try {
                final TopDocs hits = indexSearcher.search(getQuery(queryString, field, -1), 1);
                return hits.totalHits > 0;
            } finally {
                indexSearcher.close();
            }
        } catch (IOException e) {
            log.error("Failed to check if entity(" + entity + ") matches query: '" + queryString + '\'', e);
            throw ExodusException.toExodusException(e);
        }
    }

    public EntityIterable findSimilar(@NotNull final Entity entity) {
        return new SimilarResultsEntityIterable(this, entity);
    }

    /**
     * Specifies fields to be explicitly ignored in find similar process
     *
     * @param entityType entity type to apply the field
     * @param field      entity's field to ignore
     */
    public void setSimilarityIgnoredField(@NotNull final String entityType, @NotNull final String field) {
        // Registering the same field twice has no effect because fields are kept in a set.
        Set<String> fields = fieldsNotForSimilarity.get(entityType);
        if (fields == null) {
            fields = new HashSet<String>();
            fieldsNotForSimilarity.put(entityType, fields);
        }
        fields.add(field);
    }

    @Override
    public long totalDocs() {
        // Counts live documents of the searcher snapshot, so additions made since its creation are
        // not seen.
        final IndexSearcherReference indexSearcherRef = getEmployedIndexSearcherReference();
        try {
            return indexSearcherRef.get().getIndexReader().numDocs();
        } finally {
            indexSearcherRef.dismiss();
        }
    }

    @Override
    protected void doClearIndex() throws Exception {
        // A failure to close the old directory is only logged, so clearing goes on. The order
        // matters: settings are reopened after the environment is cleared, and the new directory
        // must exist before processorStarted opens a writer on it.
        try {
            directory.close();
        } catch (IOException e) {
            log.error("Failed to close Lucene directory", e);
        }
        internalSettings.close();
        environment.clear();
        initSettings();
        createDirectory();
        processorStarted();
    }

    @Override
    public void indexDocumentImpl(@NotNull final Entity entity, @NotNull final TextIndexEntityMetaData entityMetaData) throws Exception {
        final EntityId id = entity.getId();
        // The old document is deleted first, so re-indexing an entity replaces it instead of
        // adding a second copy.
        deleteDocumentImpl(id);
        final Document doc = createSingleDocument(entity, entityMetaData);
        // The id field is stored, so it can be read back, and it is not analyzed, so the whole
        // term, e.g. "3z42" for type 3 and local id 42, matches getEntityIdQuery exactly.
        doc.add(new Field(ENTITY_ID_FIELD, entityIdTerm(id), Field.Store.YES, Field.Index.NOT_ANALYZED));
        indexWriter.addDocument(doc);
    }

    @Override
    public void deleteDocumentImpl(@NotNull final EntityId id) throws Exception {
        indexWriter.deleteDocuments(getEntityIdQuery(id));
    }

    @Override
    public void queueDeletionOfObsoleteDocuments(@NotNull final StoreTransaction txn) throws Exception {
        final IndexSearcherReference indexSearcherRef = getEmployedIndexSearcherReference();
        try {
            final IndexSearcher indexSearcher = indexSearcherRef.get();
            // Walks every document slot up to maxDoc of the snapshot and skips deleted slots.
            // Documents without a readable id are ignored, and an entity that getEntity reports as
            // removed has its document queued for deletion.
            for (int docId = 0; docId < indexSearcher.getIndexReader().maxDoc(); ++docId) {
                if (indexSearcher.getIndexReader().isDeleted(docId)) {
                    continue;
                }
                final EntityId id = getDocumentEntityId(indexSearcher.doc(docId));
                if (id != null) {
                    try {
                        txn.getEntity(id);
                    } catch (EntityRemovedInDatabaseException e) {
                        this.deleteDocument(id);
                    }
                }
            }
        } finally {
            indexSearcherRef.dismiss();
        }
    }

    IndexSearcherReference getEmployedIndexSearcherReference() {
        // Reads the volatile field afresh on each pass and employs that reference. A user count
        // above one means its owner still holds it, so it is returned. Otherwise the loop drops
        // its claim and tries again with whatever reference invalidateIndexSearcher has published
        // since. The field must already have been set by invalidateIndexSearcher.
        while (true) {
            final IndexSearcherReference result = indexSearcherRef; // must get a copy
            result.employ();
            if (result.getUserCount() > 1) {
                return result;
            }
            result.dismiss(); // already dismissed by its owner, retry with the current one
        }
    }

    @Override
    protected boolean isIndexed(@NotNull final EntityId id) throws Exception {
        final IndexSearcherReference indexSearcherRef = getEmployedIndexSearcherReference();
        try {
            // Since indexDocumentImpl deletes before adding, a committed entity has exactly one
            // document, so exactly one hit means indexed.
            return indexSearcherRef.get().search(getEntityIdQuery(id), 1).totalHits == 1;
        } finally {
            indexSearcherRef.dismiss();
        }
    }

    @Override
    protected void beforeCommit() throws Exception {
        // Commits, closes and clears the writer. The next processing job opens a new one in
        // beforeProcessingJobInternal, and close() checks that none is left open.
        indexWriter.commit();
        indexWriter.close();
        indexWriter = null;
    }

    @Override
    protected void afterCommit() throws Exception {
        // Replaces the shared searcher when none exists yet or when more than
        // INDEX_SEARCHER_LIFE_DURATION milliseconds have passed since indexSearcherBirthTicks.
        if (indexSearcherRef == null || System.currentTimeMillis() > indexSearcherBirthTicks + INDEX_SEARCHER_LIFE_DURATION) {
            invalidateIndexSearcher();
        }
    }

    @Override
    protected EntityIterable getSearchResults(@NotNull Query query, int entityTypeId) throws IOException {
        return new SearchResultsEntityIterable(this, query, entityTypeId);
    }

    @Override
    public void beforeProcessingJobInternal() {
        super.beforeProcessingJobInternal();
        // Reopens the writer that beforeCommit closed.
        if (indexWriter == null) {
            createIndexWriter();
        }
    }

    @Override
    protected void processorStarted() {
        // The superclass start-up runs only if the writer opened; otherwise the failure has been
        // logged by createIndexWriter.
        beginWriteIndexTransaction();
        if (createIndexWriter()) {
            super.processorStarted();
        }
    }

    void invalidateIndexSearcher() throws IOException {
        final IndexSearcherReference oldIndexSearcherRef = indexSearcherRef;
        // The new reference is published before the old one is dismissed. A reader that employs
        // the old one after its last owner is gone sees a user count of one and retries with the
        // new one.
        indexSearcherRef = new IndexSearcherReference(this, directory);
        if (oldIndexSearcherRef != null) {
            oldIndexSearcherRef.dismiss();
        }
    }

    Collection<String> getSimilarityIgnoredFields(@NotNull final String entityType) {
        final Set<String> result = fieldsNotForSimilarity.get(entityType);
        // Returns a read-only view, empty for types with no registered fields.
        return Collections.unmodifiableCollection(result == null ? Collections.<String>emptyList() : result);
    }

    private Document createSingleDocument(@NotNull final Entity entity, @NotNull final TextIndexEntityMetaData entityMetaData) {
        final Document doc = new Document();
        final TextIndexMetaData.RemoveWikiFunction removeWikiFunction = getMetaData().getRemoveWikiFunction();
        final StringBuilder entireDocumentBuilder = new StringBuilder();
        for (final String fieldName : entityMetaData.getFieldNames()) {
            final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
            if (extractor == null) {
                throw new RuntimeException("No field text extractor for '" + fieldName + "'");
            }
            final String fieldText = extractor.getText(entity);
            if (fieldText != null && fieldText.length() != 0) {
                // Each field is indexed separately with its wiki markup removed, but the raw text
                // goes into the combined text, so code blocks can still be found there.
                doc.add(new Field(fieldName, removeWikiFunction.removeWiki(fieldText), Field.Store.NO, Field.Index.ANALYZED));
                // The words " a the " separate field texts, so the end of one field and the start
                // of the next are never joined into one token.
                entireDocumentBuilder.append(" a the ");
                entireDocumentBuilder.append(fieldText);
            }
        }
        StringBuilder codeBuilder = null;
        final String entireDocumentText = entireDocumentBuilder.toString();
        final Matcher startMatcher = START_CODE_WIKI_ELEMENT.matcher(entireDocumentText);
        // Each match is a code-block opener. The text after it, up to the closer or the end of the
        // text, is appended to the code field, with blocks separated by a space. After a block,
        // the search restarts one character past the closer's start, so the closing "{code}" or
        // fence is not taken as a new opener. Example: "x {code:java}foo{code} y" yields code text
        // "foo".
        for (int startIndex = 0; startIndex < entireDocumentText.length() && startMatcher.find(startIndex); ++startIndex) {
            startIndex = startMatcher.end();
            // An opener at the very end of the text has no content, so scanning stops.
            if (startIndex >= entireDocumentText.length()) {
                break;
            }
            // An opener ending in '}' is a "{code...}" tag closed by "{code}". A fence opener ends
            // in a newline and is closed by a line starting with three or more backticks.
            final Pattern endPattern = entireDocumentText.charAt(startIndex - 1) == '}' ? END_CODE_WIKI_ELEMENT : ALTERNATIVE_END_CODE_WIKI_ELEMENT;
            final Matcher endMatcher = endPattern.matcher(entireDocumentText);
            final int endIndex = endMatcher.find(startIndex) ? endMatcher.start() : entireDocumentText.length();
            if (codeBuilder == null) {
                codeBuilder = new StringBuilder();
            } else {
                codeBuilder.append(' ');
            }
            codeBuilder.append(entireDocumentText.substring(startIndex, endIndex));
            startIndex = endIndex;
        }
        if (codeBuilder != null) {
            doc.add(new Field(CODE_FIELD, codeBuilder.toString(), Field.Store.NO, Field.Index.ANALYZED));
        }
        // The combined text is stripped of wiki markup only here, after code blocks have been
        // extracted from it.
        doc.add(new Field("entire_doc", removeWikiFunction.removeWiki(entireDocumentText), Field.Store.NO, Field.Index.ANALYZED));
        return doc;
    }

    private void createDirectory() throws IOException {
        final NoLockFactory noLockFactory = NoLockFactory.getNoLockFactory();
        // The debug-directory property is checked first and wins when both properties are true;
        // with neither set, the Exodus-backed directory is used.
        if (Boolean.getBoolean(DEBUG_DIRECTORY_SETTING)) {
            directory = new DebugExodusDirectory(environment, StoreConfiguration.WITHOUT_DUPLICATES, noLockFactory);
        } else if (Boolean.getBoolean(RAM_DIRECTORY_SETTING)) {
            directory = new RAMDirectory();
        } else {
            directory = new ExodusDirectory(environment, StoreConfiguration.WITHOUT_DUPLICATES, noLockFactory);
        }
    }

    private boolean createIndexWriter() {
        final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(LUCENE_VERSION, getTextAnalyzer());
        // Merges run in the calling thread. Automatic flushing by document count is effectively
        // off, and flushing by RAM use is disabled, so buffered documents are written at commit or
        // close.
        indexWriterConfig.setMergeScheduler(new SerialMergeScheduler());
        indexWriterConfig.setMaxBufferedDocs(Integer.MAX_VALUE);
        indexWriterConfig.setRAMBufferSizeMB(-1);
        indexWriterConfig.setMaxThreadStates(1);
        final LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();
        // Merges start when three segments of similar size exist, and segments are kept as
        // separate files, not compound ones.
        mergePolicy.setMergeFactor(3);
        mergePolicy.setUseCompoundFile(false);
        mergePolicy.setCalibrateSizeByDeletes(false);
        indexWriterConfig.setMergePolicy(mergePolicy);
        try {
            indexWriter = new IndexWriter(directory, indexWriterConfig);
            return true;
        } catch (IOException e) {
            log.error(e.getLocalizedMessage(), e);
            return false;
        }
    }

    private static String[] mergeStopWordExceptions(
            @NotNull final String hardCodedExceptions,
            @Nullable final String configuredExceptions) {
        final TreeSet<String> set = new TreeSet<String>();
        // The sorted set gives a stable order, so the joined string compared in shouldRebuild does
        // not depend on the order of words in the property.
        for (final String nonStopWord : STOP_WORD_SPLIT_PATTERN.split(hardCodedExceptions)) {
            set.add(nonStopWord);
        }
        if (configuredExceptions != null) {
            for (final String nonStopWord : STOP_WORD_SPLIT_PATTERN.split(configuredExceptions)) {
                set.add(nonStopWord);
            }
        }
        return set.toArray(new String[set.size()]);
    }

    private static String stopWordExceptionsStringValue(final String[] exceptions) {
        // Joins with commas and no trailing separator, e.g. ["as","the"] gives "as,the"; an empty
        // array gives an empty string.
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (final String stopWordException : exceptions) {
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
        final StringBuilder termBuilder = new StringBuilder(10);
        termBuilder.append(id.getTypeId());
        // The separator is the same character as ID_SPLIT_STRING, so getEntityIdPrefix and both
        // getDocumentEntityId methods can take the term apart.
        termBuilder.append('z');
        termBuilder.append(id.getLocalId());
        return termBuilder.toString();
    }

    @NotNull
    public static String getEntityIdPrefix(final int typeId) {
        // Example: type 3 gives "3z". The trailing separator keeps this prefix from matching ids
        // of type 13, such as "13z5".
        return typeId + ID_SPLIT_STRING;
    }

    /**
     * Extracts document entity local id only for specified entity type
     *
     * @param prefix result of getEntityIdPrefix()
     * @param doc    Lucene document
     * @return entity local id for the specified entity type
     */
    @Nullable
    public static Long getDocumentEntityId(@NotNull final String prefix, @NotNull final Document doc) {
        // Any failure, such as a document with no id field or a non-numeric rest, yields null
        // instead of an exception. Example: prefix "3z" and term "3z42" give 42.
        try {
            final String term = doc.get(ENTITY_ID_FIELD);
            if (!term.startsWith(prefix)) {
                return null;
            }
            return Long.parseLong(term.substring(prefix.length()));
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    public static EntityId getDocumentEntityId(@NotNull final Document doc) {
        try {
            final String term = doc.get(ENTITY_ID_FIELD);
            // Example: "3z42" splits into ["3","42"], giving type 3 and local id 42. Any other
            // number of parts, or a parse failure, yields null.
            final String[] idParts = ID_SPLIT_PATTERN.split(term);
            if (idParts.length != 2) {
                return null;
            }
            final int entityTypeId = Integer.parseInt(idParts[0]);
            final long entityLocalId = Long.parseLong(idParts[1]);
            return new PersistentEntityId(entityTypeId, entityLocalId);
        } catch (Throwable t) {
            return null;
        }
    }
}
