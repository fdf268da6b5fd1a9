/*
 * Walks the hits of a Lucene similarity search and yields the entity id of each matching document,
 * skipping the source entity, documents without an entity id and documents of another entity type.
 * Iteration is lazy, with a one-id lookahead in nextId: hasNextImpl fills it through advance, and
 * nextIdImpl hands it out and clears it. currentValue reads the score of the last hit that advance
 * read. dispose gives the shared searcher reference back.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;

import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.entitystore.iterate.PropertyValueIterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.jetbrains.annotations.Nullable;

public class MySimilarResultEntityIterator extends EntityIteratorBase implements PropertyValueIterator {
    private int pos;

    private int totalHits;

    private ScoreDoc[] scoreDocs;

    private IndexSearcher indexSearcher;

    private IndexSearcherReference indexSearcherReference;

    // ID of the source document, skipped in the results
    private EntityId id;

    private int entityTypeId;

    private EntityId nextId;

    public MySimilarResultEntityIterator(MySimilarResultsEntityIterable iterable, TopDocs topDocs, IndexSearcher indexSearcher,
                                         IndexSearcherReference indexSearcherReference, EntityId id) {
        super(iterable);
        // totalHits counts every match, but scoreDocs holds only the returned top hits, so it is
        // capped. For example, 500 matches with 10 returned hits gives 10, which keeps
        // scoreDocs[pos++] in bounds.
        this.totalHits = Math.min(topDocs.totalHits, topDocs.scoreDocs.length);
        this.scoreDocs = topDocs.scoreDocs;
        this.indexSearcher = indexSearcher;
        this.indexSearcherReference = indexSearcherReference;
        this.id = id;
        // Hits whose type id differs from the source entity's type are filtered out in advance.
        entityTypeId = id.getTypeId();
    }

    protected boolean hasNextImpl() {
        if (nextId == null) {
            advance();
        }

        return nextId != null;
    }

    @Nullable
    protected EntityId nextIdImpl() {
        if (hasNextImpl()) {
            EntityId result = nextId;
            nextId = null;
            return result;
        }
        return null;
    }

    private void advance() {
        if (nextId != null) {
            return;
        }

        try {
            // pos only grows, so each hit is examined at most once across all calls.
            while (pos < totalHits) 
            {
                ScoreDoc scoreDoc = scoreDocs[pos++];

                int docId = scoreDoc.doc;

                Document doc = indexSearcher.doc(docId);

                EntityId entityId = TextIndexManagerImpl.getDocumentEntityId(doc);

                if (entityId == null || (id.equals(entityId)) || entityId.getTypeId() != entityTypeId) { // our doc or wrong type - skip it.
                    continue;
                }

                nextId = entityId;
                return;
            }
        } catch (IOException e) {
            // The IOException is wrapped because hasNextImpl declares no checked exception.
            throw new RuntimeException(e);
        }

        nextId = null;
    }

    @Override
    @Nullable
    public Comparable currentValue() {
        // pos-1 is the last hit that advance consumed. Right after nextIdImpl, that is the hit of
        // the id it returned.
        return scoreDocs[pos-1].score;
    }

    @Override
    public boolean dispose() {
        boolean dispose = super.dispose();
        // The searcher user count is decremented only when the base class reports the iterator as
        // disposed.
        if (dispose) {
            indexSearcherReference.dismiss();
        }
        return dispose;
    }
}
