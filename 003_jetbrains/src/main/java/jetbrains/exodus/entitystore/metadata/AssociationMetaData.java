/*
 * Describes an association by its type and, given one end, returns the other.
 */
package jetbrains.exodus.entitystore.metadata;

import org.jetbrains.annotations.NotNull;

public interface AssociationMetaData {

    @NotNull
    AssociationType getType();

    @NotNull
    AssociationEndMetaData getOppositeEnd(@NotNull AssociationEndMetaData end);

}
