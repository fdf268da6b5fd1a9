package jetbrains.exodus.entitystore.metadata;

import org.jetbrains.annotations.NotNull;

/**
 * Describes one end of an association. The other end is reached through
 * getAssociationMetaData().getOppositeEnd(this).
 */
public interface AssociationEndMetaData {

    /**
     * Returns name of association end
     *
     * @return string with association name
     */
    @NotNull
    String getName();

    @NotNull
    EntityMetaData getOppositeEntityMetaData();


    boolean getCascadeDelete();

    boolean getClearOnDelete();

    boolean getTargetCascadeDelete();

    boolean getTargetClearOnDelete();

    /**
     * Returns cardinality of this end
     *
     * @return AssociationEndCardinality instance
     */
    @NotNull
    AssociationEndCardinality getCardinality();

    /**
     * Returns AssociationMetaData to which this end belongs
     *
     * @return AssociationMetaData instance
     */
    @NotNull
    AssociationMetaData getAssociationMetaData();

    @NotNull
    AssociationEndType getAssociationEndType();
}
