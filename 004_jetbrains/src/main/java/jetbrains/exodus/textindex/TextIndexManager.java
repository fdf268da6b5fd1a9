/*
 * Declares a full-text index over entity-store entities: starting and closing it, clearing or
 * rebuilding its contents, queuing documents by entity id for indexing or deletion, searching by
 * query text optionally narrowed to an entity type and a field, testing one entity against a
 * query, finding similar entities, reporting indexed and pending document counts, pausing
 * indexing, and switching per-language stemmers on or off.
 */
package jetbrains.exodus.textindex;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Full-text index of entities: indexing jobs, searches and analyzer settings.
 */
public interface TextIndexManager {

    void init();

    void close();

    long getStoreSize();

    void clearIndex();

    void reindex();

    void queueUnindexedDocuments();

    /**
     * Works inside the caller's StoreTransaction and is declared to throw any checked exception,
     * so callers must handle failure.
     */
    void queueDeletionOfObsoleteDocuments(@NotNull StoreTransaction txn) throws Exception;

    void indexDocument(@NotNull EntityId id, boolean forceReindexing);

    void deleteDocument(@NotNull EntityId id);

    EntityIterable searchFor(@Nullable String queryString);

    EntityIterable searchFor(@Nullable String queryString, @Nullable String entityType);

    EntityIterable searchFor(@Nullable String queryString, @Nullable String entityType, @NotNull String field);

    /**
     * Checks one given entity rather than returning an iterable; the three-argument form limits
     * the check to one field.
     */
    boolean matchesQuery(@NotNull Entity entity, @NotNull String queryString);

    boolean matchesQuery(@NotNull Entity entity, @NotNull String queryString, @NotNull String field);

    EntityIterable findSimilar(@NotNull Entity entity);

    void setSimilarityIgnoredField(@NotNull String entityType, @NotNull String field);

    long totalDocs();

    int pendingDocs();

    void waitForPendingDocs();

    void suspendIndexing();

    void resumeIndexing();

    boolean isSuspended();

    List<int[]> getOffsets(@NotNull String text, @NotNull String query);

    TextIndexMetaData getMetaData();

    /**
     * Takes an entity, whereas TextIndexMetaData.getEntityMetaData takes a type name and is
     * allowed to return null.
     */
    TextIndexEntityMetaData getEntityMetaData(@NotNull Entity entity);

    /**
     * From here on, each of fifteen languages has a boolean getter and setter pair.
     */
    boolean getUseRussianStemmer();

    void setUseRussianStemmer(boolean stemming);

    boolean getUseGermanStemmer();

    void setUseGermanStemmer(boolean stemming);

    boolean getUseFrenchStemmer();

    void setUseFrenchStemmer(boolean stemming);

    boolean getUseSpanishStemmer();

    void setUseSpanishStemmer(boolean stemming);

    boolean getUsePortugueseStemmer();

    void setUsePortugueseStemmer(boolean stemming);

    boolean getUseItalianStemmer();

    void setUseItalianStemmer(boolean stemming);

    boolean getUseDutchStemmer();

    void setUseDutchStemmer(boolean stemming);

    boolean getUseFinnishStemmer();

    void setUseFinishStemmer(boolean stemming);

    boolean getUseSwedishStemmer();

    void setUseSwedishStemmer(boolean stemming);

    boolean getUseNorwegianStemmer();

    void setUseNorwegianStemmer(boolean stemming);

    boolean getUseDanishStemmer();

    void setUseDanishStemmer(boolean stemming);

    boolean getUseCzechStemmer();

    void setUseCzechStemmer(boolean stemming);

    boolean getUseGreekStemmer();

    void setUseGreekStemmer(boolean stemming);

    boolean getUseLatvianStemmer();

    void setUseLatvianStemmer(boolean stemming);

    boolean getUseArabicStemmer();

    void setUseArabicStemmer(boolean stemming);
}
