/*
 * Specializes the similar-results iterable so that its iterator is a MySimilarResultEntityIterator
 * built from the top hits, the searcher and the entity id.
 */
package jetbrains.exodus.textindex.impl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.textindex.TextIndexManager;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.jetbrains.annotations.NotNull;

/**
 * Similar entities in score order, whose iterator also gives each hit's score as its current
 * value.
 */
public class MySimilarResultsEntityIterable extends SimilarResultsEntityIterable {

    public MySimilarResultsEntityIterable(@NotNull final TextIndexManager textIndexManager, @NotNull final Entity entity) {
        // The cast requires a TextIndexManagerImpl; any other TextIndexManager makes the
        // constructor throw ClassCastException.
        super((TextIndexManagerImpl) textIndexManager, entity);
    }

    /**
     * The iterator keeps the searcher until it is disposed, so it takes a reference of its own.
     */
    @Override
    protected EntityIterator iterator(@NotNull final TopDocs topDocs, @NotNull final IndexSearcher indexSearcher, @NotNull final IndexSearcherReference indexSearcherRef) {
        indexSearcherRef.employ();
        // id is inherited state, passed on together with this iterable, the hits and the shared
        // searcher reference.
        return new MySimilarResultEntityIterator(this, topDocs, indexSearcher, indexSearcherRef, id);
    }
}
