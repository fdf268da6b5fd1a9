/*
 * Finds entities similar to a given entity by building a Lucene MoreLikeThis query from the text
 * of that entity's indexed fields and running it on the currently employed index searcher.
 * getIteratorUnsafe reloads the entity and its metadata and configures MoreLikeThis from a
 * similarity.props file in the index location, then from JVM system properties, then from built-in
 * defaults. It ORs together one query per usable field; moreLikeThisQuery skips fields with too
 * few analyzed tokens and adds an exact phrase clause for short texts. Hits are mapped back to ids
 * of the same entity type, leaving out the source entity, unless a subclass supplies its own
 * iterator through iterator().
 */
package jetbrains.exodus.textindex.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Properties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.exodus.textindex.analyzing.GenericAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similar.MoreLikeThis;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SimilarResultsEntityIterable extends HitsEntityIterableBase {

    /**
     * Field texts of at most 200 characters also get a quoted phrase clause; longer texts use only
     * the MoreLikeThis terms.
     */
    private static final int MAX_FIELD_TEXT_LEN_TO_TRY_PHRASE_SEARCH = 200;

    @NonNls
    private static final String SIMILARITY_PROPS = "similarity.props";
    @NonNls
    private static final String MIN_TERM_FREQ_PROP = "jetbrains.dnq.textIndex.similarity.minTermFreq";
    private static final int MIN_TERM_FREQ_DEFAULT_VALUE = 1; // a single occurrence of a term in the source document is enough
    @NonNls
    private static final String MIN_DOC_FREQ_PROP = "jetbrains.dnq.textIndex.similarity.minDocFreq";
    /**
     * Has no constant default: when the property is unset, the value already held by the
     * MoreLikeThis instance is kept.
     */
    @NonNls
    private static final String MAX_DOC_FREQ_PCT_PROP = "jetbrains.dnq.textIndex.similarity.maxDocFreqPct";
    private static final int MAX_DOC_FREQ_PCT_DEFAULT_VALUE = 20; // selected terms must not appear in more than 20% of docs in the text index
    @NonNls
    private static final String MAX_QUERY_TERMS_PROP = "jetbrains.dnq.textIndex.similarity.maxQueryTerms";
    /**
     * Upper bound on the number of terms MoreLikeThis puts into each field's query.
     */
    private static final int MAX_QUERY_TERMS_DEFAULT_VALUE = 100;
    @NonNls
    private static final String BOOST_PROP = "jetbrains.dnq.textIndex.similarity.boost";
    private static final boolean BOOST_DEFAULT_VALUE = true;
    @NonNls
    private static final String MIN_FIELD_LENGTH_PROP = "jetbrains.dnq.textIndex.similarity.minFieldLength";
    private static final int MIN_FIELD_LENGTH_DEFAULT_VALUE = 2; // minimum number of analyzed tokens a field needs to take part in the query

    /**
     * Source entity id; it keys the handle string, reloads the entity at iteration time and is
     * left out of the results.
     */
    @NotNull
    protected final PersistentEntityId id;

    SimilarResultsEntityIterable(@NotNull final TextIndexManagerImpl textIndexManager, @NotNull final Entity entity) {
        // Results are confined to the source entity's own type, which is passed up as the
        // iterable's type id.
        super(textIndexManager, ((PersistentEntityId) entity.getId()).getTypeId());
        id = (PersistentEntityId) entity.getId();
    }

    @NotNull
    @Override
    protected EntityIterableHandle getHandleImpl() {
        // The base handle string gets the source id appended, so different source entities give
        // different handles.
        return new HitsEntityIterableHandleBase(getStore()) {
            @Override
            public void getStringHandle(@NotNull final StringBuilder builder) {
                super.getStringHandle(builder);
                builder.append("-similarResults-");
                id.toString(builder);
            }
        };
    }

    @Override
    public boolean isSortedById() {
        // Hits come back in score order, not id order.
        return false;
    }

    @Override
    public boolean canBeCached() {
        return false;
    }

    @Override
    protected EntityIterator getIteratorUnsafe() throws IOException {
        final TextIndexMetaData.RemoveWikiFunction removeWikiFunction = textIndexManager.getMetaData().getRemoveWikiFunction();
        // Only the id is kept by the constructor, so the entity is fetched again through the
        // current thread's session.
        final Entity entity = textIndexManager.getTransientStore().getThreadSession().getEntity(id);
        final TextIndexEntityMetaData entityMetaData = textIndexManager.getEntityMetaData(entity);
        // The employed reference is released by the finally block on every exit, including the
        // early empty returns and exceptions.
        final IndexSearcherReference indexSearcherRef = textIndexManager.getEmployedIndexSearcherReference();
        try {
            final IndexSearcher indexSearcher = indexSearcherRef.get();
            // With no searcher, an error is logged and an empty iterator is returned instead of
            // failing the call.
            if (indexSearcher == null) {
                TextIndexManagerBase.log.error("IndexSearcher is null!", null);
                return EntityIteratorBase.EMPTY;
            }
            final IndexReader indexReader = indexSearcher.getIndexReader();
            final MoreLikeThis moreLikeThis = new MoreLikeThis(indexReader);
            // Null when the file is absent; the property getters then fall through to system
            // properties and defaults.
            final Properties props = similarityProps();
            final GenericAnalyzer analyzer = textIndexManager.getTextAnalyzer();
            moreLikeThis.setAnalyzer(analyzer);
            // Uses the analyzer's own stop words so MoreLikeThis does not select terms the
            // analyzer would drop.
            moreLikeThis.setStopWords(analyzer.getStopwordSet());
            moreLikeThis.setMinTermFreq(getIntProp(props, MIN_TERM_FREQ_PROP, MIN_TERM_FREQ_DEFAULT_VALUE));
            moreLikeThis.setMinDocFreq(getIntProp(props, MIN_DOC_FREQ_PROP, moreLikeThis.getMinDocFreq()));
            // MoreLikeThis turns the percentage into a document count: with the default 20 and
            // 1000 indexed documents, terms found in more than 200 documents are not selected.
            moreLikeThis.setMaxDocFreqPct(getIntProp(props, MAX_DOC_FREQ_PCT_PROP, MAX_DOC_FREQ_PCT_DEFAULT_VALUE));
            moreLikeThis.setMaxQueryTerms(getIntProp(props, MAX_QUERY_TERMS_PROP, MAX_QUERY_TERMS_DEFAULT_VALUE));
            moreLikeThis.setBoost(getBooleanProp(props, BOOST_PROP, BOOST_DEFAULT_VALUE));
            final String[] fieldNames = entityMetaData.getFieldNames();
            moreLikeThis.setFieldNames(fieldNames);
            // Fields listed as ignored for this entity type contribute neither text nor a query.
            final Collection<String> fieldsToIgnore = textIndexManager.getSimilarityIgnoredFields(entityMetaData.getEntityType());
            Query query = null;
            for (final String fieldName : fieldNames) {
                if (!fieldsToIgnore.contains(fieldName)) {
                    final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
                    // Every field that is not ignored must have an extractor; a missing one aborts
                    // the whole search.
                    if (extractor == null) {
                        throw new RuntimeException("No field text extractor for '" + fieldName + "'");
                    }
                    String fieldText = extractor.getText(entity);
                    // Null or empty text adds nothing for this field.
                    if (fieldText != null && fieldText.length() != 0) {
                        // Wiki markup is stripped with the configured function before the text is
                        // analyzed.
                        fieldText = removeWikiFunction.removeWiki(fieldText);
                        // The first non-null field query is used as is and each later one is ORed
                        // onto it. For fields a, b, c giving qa, null, qc, query becomes (qa
                        // SHOULD, qc SHOULD); if b gave qb, the result would nest as ((qa, qb),
                        // qc).
                        if (query == null) {
                            query = moreLikeThisQuery(moreLikeThis, fieldText, fieldName, analyzer, props);
                        } else {
                            final Query q = moreLikeThisQuery(moreLikeThis, fieldText, fieldName, analyzer, props);
                            if (q != null) {
                                final BooleanQuery booleanClauses = new BooleanQuery();
                                booleanClauses.add(query, BooleanClause.Occur.SHOULD);
                                booleanClauses.add(q, BooleanClause.Occur.SHOULD);
                                query = booleanClauses;
                            }
                        }
                    }
                }
            }
            // No field yielded a query, so nothing can be similar.
            if (query == null) {
                return EntityIteratorBase.EMPTY;
            }
            final TopDocs topDocs = indexSearcher.search(query, Integer.MAX_VALUE);
            // A non-null iterator from a subclass replaces the plain id iterator built below.
            final EntityIterator own = iterator(topDocs, indexSearcher, indexSearcherRef);
            if (own != null) {
                return own;
            }
            final int totalHits = topDocs.totalHits;
            final ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            // Sized for every hit; resultCount stays at most totalHits because skipped documents
            // leave trailing slots unused.
            final long[] result = new long[totalHits];
            final String prefix = TextIndexManagerImpl.getEntityIdPrefix(entityTypeId);
            int resultCount = 0;
            for (int i = 0; i < totalHits; ++i) {
                final ScoreDoc scoreDoc = scoreDocs[i];
                final int docId = scoreDoc.doc;
                final Document doc = indexSearcher.doc(docId);
                final Long nextId = TextIndexManagerImpl.getDocumentEntityId(prefix, doc);
                // Documents without an id for this type's prefix, and the source entity itself,
                // are skipped.
                if (nextId != null && !nextId.equals(id.getLocalId())) {
                    result[resultCount++] = nextId;
                }
            }
            // Only the first resultCount slots are read, keeping score order.
            return new SingleTypeEntityIdArrayIterator(this, entityTypeId, result, resultCount);
        } finally {
            indexSearcherRef.dismiss();
        }
    }

    /**
     * A subclass's own iterator over the hits (it must employ the searcher reference it keeps);
     * null gives the plain id iterator.
     */
    @Nullable
    protected EntityIterator iterator(@NotNull final TopDocs topDocs, @NotNull final IndexSearcher indexSearcher, @NotNull final IndexSearcherReference indexSearcherRef) {
        return null;
    }

    /**
     * Returns null only when the file does not exist; other I/O errors propagate, and the stream
     * is closed even if loading fails.
     */
    @Nullable
    private Properties similarityProps() throws IOException {
        final FileInputStream stream;
        try {
            stream = new FileInputStream(new File(textIndexManager.getLocation(), SIMILARITY_PROPS));
        } catch(FileNotFoundException e) {
            return null;
        }
        final Properties result = new Properties();
        try {
            result.load(stream);
        } finally {
            stream.close();
        }
        return result;
    }

    /**
     * Lookup order is the properties file, then the JVM system property; null when neither defines
     * the name.
     */
    private static String getProperty(@Nullable final Properties props, @NotNull final String propName) {
        String result = null;
        if (props != null) {
            result = props.getProperty(propName);
        }
        if (result == null) {
            result = System.getProperty(propName);
        }
        return result;
    }

    private static int getIntProp(@Nullable final Properties props, @NotNull final String propName, final int defaultValue) {
        final String value = getProperty(props, propName);
        // A non-numeric value throws NumberFormatException, which aborts the search.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static boolean getBooleanProp(@Nullable final Properties props, @NotNull final String propName, final boolean defaultValue) {
        final String value = getProperty(props, propName);
        // Any value other than "true", ignoring case, parses as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Nullable
    private static Query moreLikeThisQuery(@NotNull final MoreLikeThis moreLikeThis, @NotNull final String fieldText, @NotNull final String fieldName, @NotNull final Analyzer analyzer, @NotNull final Properties props) throws IOException {
        // This token stream is used only to count tokens; MoreLikeThis analyzes the text again
        // from a fresh reader.
        final TokenStream tokenStream = analyzer.reusableTokenStream(fieldName, new StringReader(fieldText));
        final int minFieldLength = getIntProp(props, MIN_FIELD_LENGTH_PROP, MIN_FIELD_LENGTH_DEFAULT_VALUE);
        // With the default of 2, a field that analyzes to a single token gets true from the first
        // incrementToken and false from the second, so it returns null and is skipped.
        for (int i = 0; i < minFieldLength; ++i) {
            if (!tokenStream.incrementToken()) {
                return null;
            }
        }
        Query query = moreLikeThis.like(new StringReader(fieldText), fieldName);
        if (fieldText.length() <= MAX_FIELD_TEXT_LEN_TO_TRY_PHRASE_SEARCH) {
            final QueryParser queryParser = new QueryParser(TextIndexManagerBase.LUCENE_VERSION, fieldName, analyzer);
            final Query phraseQuery;
            try {
                // The whole text is quoted and parsed as one phrase in this field; if parsing
                // fails, only the MoreLikeThis query is used.
                phraseQuery = queryParser.parse('"' + fieldText + '"');
            } catch (ParseException e) {
                return query;
            }
            // Both clauses are optional, so a document can match either, and one matching both
            // gets the combined score.
            final BooleanQuery booleanClauses = new BooleanQuery();
            booleanClauses.add(query, BooleanClause.Occur.SHOULD);
            booleanClauses.add(phraseQuery, BooleanClause.Occur.SHOULD);
            query = booleanClauses;
        }
        return query;
    }
}
