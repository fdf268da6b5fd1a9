/*
 * Lists the indexed entity types, maps each type name to its TextIndexEntityMetaData, and holds a
 * version label and a replaceable function that strips wiki markup.
 */
package jetbrains.exodus.textindex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Meta-data of text index.
 */
public interface TextIndexMetaData {

    /**
     * @return entity types described by this instance
     */
    @NotNull
    String[] getIndexedEntityTypes();

    /**
     * Returns entity text meta data associated with entity type.
     *
     * @param entityType entity type to get text meta data for
     * @return entity text meta data of the specified entity type or <code>null</code> if there
     *         is no entity text meta data available for the type.
     */
    @Nullable
    TextIndexEntityMetaData getEntityMetaData(@NotNull final String entityType);

    /**
     * Returns meta-data version label.
     *
     * @return meta-data version label
     */
    String getVersionLabel();

    /**
     * Returns the function that strips wiki markup from field text before indexing.
     */
    RemoveWikiFunction getRemoveWikiFunction();

    /**
     * Replaces the function that getRemoveWikiFunction returns.
     */
    void setRemoveWikiFunction(RemoveWikiFunction removeWikiFunction);

    /**
     * Has a single method that takes the source text and returns the stripped text, so it can be
     * given as a lambda or method reference.
     */
    interface RemoveWikiFunction {
        String removeWiki(String source);
    }
}
