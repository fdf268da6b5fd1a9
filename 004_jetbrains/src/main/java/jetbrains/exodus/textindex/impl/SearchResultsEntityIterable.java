/*
 * Iterable over the entity ids that match a Lucene query, limited to one entity type when the type
 * id is non-negative. Each iteration employs the manager's searcher reference, fetches every hit,
 * maps the stored documents to entity ids, drops hits without a usable id, sorts the rest and
 * wraps them in an array iterator. Its handle is keyed by the query text and type id and expires
 * after a minute through the base handle.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.jetbrains.annotations.NotNull;

final class SearchResultsEntityIterable extends HitsEntityIterableBase {

    @NotNull
    private final Query query;
    @NotNull
    private final String queryString;

    public SearchResultsEntityIterable(@NotNull final TextIndexManagerImpl textIndexManager,
                                       @NotNull final Query query,
                                       final int entityTypeId) {
        super(textIndexManager, entityTypeId);
        this.query = query;
        queryString = query.toString();
    }

    @NotNull
    protected EntityIterableHandle getHandleImpl() {
        return new HitsEntityIterableHandleBase(getStore()) {
            @Override
            public void getStringHandle(@NotNull final StringBuilder builder) {
                super.getStringHandle(builder);
                builder.append("-searchResults-");
                builder.append(queryString);
                // The type suffix is added only for typed searches; for example, type 3 appends
                // "-3" after the query text, while type -1 adds nothing.
                if (entityTypeId >= 0) {
                    builder.append('-');
                    builder.append(entityTypeId);
                }
            }
        };
    }

    @Override
    protected EntityIterator getIteratorUnsafe() throws IOException {
        // The reference comes back already employed; the dismiss in finally balances it on every
        // path, including the early empty return.
        final IndexSearcherReference indexSearcherRef = textIndexManager.getEmployedIndexSearcherReference();
        try {
            final IndexSearcher indexSearcher = indexSearcherRef.get();
            if (indexSearcher == null) {
                TextIndexManagerBase.log.error("IndexSearcher is null!", null);
                return EntityIteratorBase.EMPTY;
            }

            // Asking for Integer.MAX_VALUE results fetches all hits at once; totalHits then sizes
            // the result arrays and bounds both loops.
            final TopDocs topDocs = indexSearcher.search(query, Integer.MAX_VALUE);
            final int totalHits = topDocs.totalHits;
            final ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            int resultCount = 0;

            if (entityTypeId < 0) {
                // The array is sized for every hit, but only resultCount slots get filled; for
                // example, 5 hits with 2 null ids give resultCount 3 and 2 unused slots.
                final EntityId[] result = new EntityId[totalHits];

                for (int i = 0; i < totalHits; ++i) {
                    final ScoreDoc scoreDoc = scoreDocs[i];
                    final int docId = scoreDoc.doc;
                    final Document doc = indexSearcher.doc(docId);
                    final EntityId nextId = TextIndexManagerImpl.getDocumentEntityId(doc);
                    if (nextId != null && (entityTypeId < 0 || nextId.getTypeId() == entityTypeId)) {
                        result[resultCount++] = nextId;
                    }
                }

                // Only the filled prefix [0, resultCount) is sorted, so the null slots at the end
                // are never compared.
                Arrays.sort(result, 0, resultCount, new Comparator<EntityId>() {
                    @Override
                    public int compare(EntityId o1, EntityId o2) {
                        return o1.compareTo(o2);
                    }
                });

                return new EntityIdArrayIterator(this, result, resultCount);
            }

            final long[] result = new long[totalHits];

            // For a single type, the documents are read through a type-specific prefix that yields
            // plain long local ids, which are cheaper to sort than EntityId objects.
            final String prefix = TextIndexManagerImpl.getEntityIdPrefix(entityTypeId);

            for (int i = 0; i < totalHits; ++i) {
                final ScoreDoc scoreDoc = scoreDocs[i];
                final int docId = scoreDoc.doc;
                final Document doc = indexSearcher.doc(docId);
                final Long nextId = TextIndexManagerImpl.getDocumentEntityId(prefix, doc);
                if (nextId != null) {
                    result[resultCount++] = nextId;
                }
            }

            // As above, only the filled prefix is sorted; the iterator receives the type id to
            // rebuild full entity ids from the longs.
            Arrays.sort(result, 0, resultCount);

            return new SingleTypeEntityIdArrayIterator(this, entityTypeId, result, resultCount);
        } finally {
            // Dismissing here drops this iteration's use of the searcher; the last dismiss closes
            // it.
            indexSearcherRef.dismiss();
        }
    }
}
