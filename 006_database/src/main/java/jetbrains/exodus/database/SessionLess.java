/*
 * Provides static factory helpers that turn entity type, property, blob and link names into the
 * store's numeric ids. Those ids are wrapped in entity iterable objects for exact, range and
 * prefix searches, link traversal, sorting, merging and distinct selection. In most helpers, a
 * negative id from the store's getters short-circuits to the shared EntityIterableBase.EMPTY, so
 * an unknown name yields an empty result instead of a new iterable. Several helpers build on
 * others: startsWith calls the range find, sort uses getAll and findWithPropSortedByValue, and
 * sortLinks may wrap its result with distinct. EMPTY is always compared by identity, so only that
 * exact instance lets a method skip building a wrapper.
 */
package jetbrains.exodus.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.database.impl.iterate.DistinctIterable;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.database.impl.iterate.EntitiesOfTypeIterable;
import jetbrains.exodus.database.impl.iterate.EntitiesWithBlobIterable;
import jetbrains.exodus.database.impl.iterate.EntitiesWithLinkIterable;
import jetbrains.exodus.database.impl.iterate.EntitiesWithLinkSortedIterable;
import jetbrains.exodus.database.impl.iterate.EntitiesWithPropertyIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.database.impl.iterate.EntityIterableDecoratorBase;
import jetbrains.exodus.database.impl.iterate.EntityReverseIterable;
import jetbrains.exodus.database.impl.iterate.EntityToLinksIterable;
import jetbrains.exodus.database.impl.iterate.MergeSortedIterable;
import jetbrains.exodus.database.impl.iterate.PropertiesIterable;
import jetbrains.exodus.database.impl.iterate.PropertyRangeIterable;
import jetbrains.exodus.database.impl.iterate.PropertyValueIterable;
import jetbrains.exodus.database.impl.iterate.SelectDistinctIterable;
import jetbrains.exodus.database.impl.iterate.SelectManyDistinctIterable;
import jetbrains.exodus.database.impl.iterate.SingleEntityIterable;
import jetbrains.exodus.database.impl.iterate.SortIndirectIterable;
import jetbrains.exodus.entitystore.iterate.SortIterable;
import jetbrains.exodus.database.impl.iterate.SortResultIterable;

import org.jetbrains.annotations.NotNull;

/**
 * Has only static methods; the private constructor below prevents instantiation.
 */
public class SessionLess {

    private SessionLess() {
    }

    @NotNull
    public static EntityIterable getAll(@NotNull final PersistentEntityStoreImpl store, @NotNull final String entityType) {
        // Every lookup in this class passes false here, and every caller treats a negative id as a
        // type the store does not know.
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        return new EntitiesOfTypeIterable(store, entityTypeId);
    }

    @NotNull
    public static EntityIterable getSingletonIterable(@NotNull final PersistentEntityStoreImpl store, @NotNull final Entity entity) {
        // Only the entity's id goes into the iterable, so the result refers to the entity by id
        // rather than holding the entity object.
        return new SingleEntityIterable(store, entity.getId());
    }

    @NotNull
    public static EntityIterable find(@NotNull final PersistentEntityStoreImpl store, @NotNull final String entityType,
                                      @NotNull final String propertyName, @NotNull final Comparable value) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int propId = store.getPropertyId(propertyName, false);
        if (propId < 0) {
            return EntityIterableBase.EMPTY;
        }
        // Built only after both the type id and the property id resolve; the Comparable value is
        // passed through unchanged.
        return new PropertyValueIterable(store, entityTypeId, propId, value);
    }

    @NotNull
    public static EntityIterable find(@NotNull final PersistentEntityStoreImpl store, @NotNull final String entityType,
                                      @NotNull final String propertyName, @NotNull final Comparable minValue,
                                      @NotNull final Comparable maxValue) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int propId = store.getPropertyId(propertyName, false);
        if (propId < 0) {
            return EntityIterableBase.EMPTY;
        }
        // startsWith relies on this overload, passing the prefix as minValue and a derived string
        // as maxValue.
        return new PropertyRangeIterable(store, entityTypeId, propId, minValue, maxValue);
    }

    /**
     * Declared to return EntityIterableBase rather than EntityIterable; it also returns EMPTY when
     * either name is unknown.
     */
    public static EntityIterableBase findWithProp(@NotNull final PersistentEntityStoreImpl store, @NotNull final String entityType,
                                                  @NotNull final String propertyName) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int propId = store.getPropertyId(propertyName, false);
        if (propId < 0) {
            return EntityIterableBase.EMPTY;
        }
        return new EntitiesWithPropertyIterable(store, entityTypeId, propId);
    }

    /**
     * The EntityIterableBase return type lets sort pass this result straight into the SortIterable
     * constructor without a cast.
     */
    public static EntityIterableBase findWithPropSortedByValue(@NotNull final PersistentEntityStoreImpl store,
                                                               @NotNull final String entityType,
                                                               @NotNull final String propertyName) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int propId = store.getPropertyId(propertyName, false);
        if (propId < 0) {
            return EntityIterableBase.EMPTY;
        }
        return new PropertiesIterable(store, entityTypeId, propId);
    }

    @NotNull
    public static EntityIterable startsWith(@NotNull final PersistentEntityStoreImpl store, @NotNull final String entityType,
                                            @NotNull final String propertyName, @NotNull final String value) {
        final int valueLength = value.length();
        // An empty prefix returns every entity of the type through getAll, including entities that
        // never had the property set, instead of running a range query.
        if (valueLength == 0) {
            return getAll(store, entityType);
        }
        // the prefix followed by the largest char is the upper bound of the range
        final StringBuilder builder = new StringBuilder();
        builder.append(value);
        builder.append(Character.MAX_VALUE);
        return find(store, entityType, propertyName, value, builder.toString());
    }

    public static EntityIterable findWithBlob(@NotNull final PersistentEntityStoreImpl store,
                                              @NotNull final String entityType, @NotNull final String blobName) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        // Blob names are resolved through getPropertyId, so they share the property id space
        // rather than having a getter of their own.
        final int blobId = store.getPropertyId(blobName, false);
        if (blobId < 0) {
            return EntityIterableBase.EMPTY;
        }
        return new EntitiesWithBlobIterable(store, entityTypeId, blobId);
    }

    @NotNull
    public static EntityIterable findLinks(@NotNull final PersistentEntityStoreImpl store,
                                           @NotNull final String entityType, @NotNull final Entity entity,
                                           @NotNull final String linkName) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int linkId = store.getLinkId(linkName, false);
        if (linkId < 0) {
            return EntityIterableBase.EMPTY;
        }
        // A PersistentEntity supplies its id directly. Any other Entity is accepted only if its
        // getId returns a PersistentEntityId, and everything else falls through to EMPTY at the
        // end.
        if (entity instanceof PersistentEntity) {
            return new EntityToLinksIterable(store, ((PersistentEntity) entity).getId(), entityTypeId, linkId);
        } else {
            final EntityId id = entity.getId();
            if (id instanceof PersistentEntityId) {
                return new EntityToLinksIterable(store, id, entityTypeId, linkId);
            }
        }
        return EntityIterableBase.EMPTY;
    }

    @NotNull
    public static EntityIterable findLinks(@NotNull final PersistentEntityStoreImpl store,
                                           @NotNull final String entityType, @NotNull final EntityIterable entities,
                                           @NotNull final String linkName) {
        // The list stays null until the first entity arrives, so an empty source returns EMPTY
        // without allocating a list.
        List<EntityIterable> links = null;
        for (final Entity entity : entities) {
            if (links == null) {
                links = new ArrayList<EntityIterable>();
            }
            links.add(SessionLess.findLinks(store, entityType, entity, linkName));
        }
        if (links == null) {
            return EntityIterableBase.EMPTY;
        }
        // pairwise unions are appended to the list until the last element holds the union of all
        if (links.size() > 1) {
            // The bound links.size() - 1 is re-read each pass while unions are appended. With
            // three results [a, b, c], i=0 appends a∪b and i=2 appends c∪(a∪b); at i=4 the loop
            // ends because 4 < 4 is false.
            for (int i = 0; i < links.size() - 1; i = i + 2) {
                links.add(links.get(i).union(links.get(i + 1)));
            }
        }
        // With a single entity, the loop above is skipped and its own link iterable is returned as
        // is. With two entities, the appended a∪b is returned.
        return links.get(links.size() - 1);
    }

    @NotNull
    public static EntityIterable findWithLinks(@NotNull final PersistentEntityStoreImpl store,
                                               @NotNull final String entityType, @NotNull final String linkName) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int linkId = store.getLinkId(linkName, false);
        if (linkId < 0) {
            return EntityIterableBase.EMPTY;
        }
        return new EntitiesWithLinkIterable(store, entityTypeId, linkId);
    }

    @NotNull
    public static EntityIterable findWithLinks(@NotNull final PersistentEntityStoreImpl store,
                                               @NotNull final String entityType, @NotNull final String linkName,
                                               @NotNull final String oppositeEntityType, @NotNull final String oppositeLinkName) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int linkId = store.getLinkId(linkName, false);
        if (linkId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int oppositeEntityTypeId = store.getEntityTypeId(oppositeEntityType, false);
        if (oppositeEntityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int oppositeLinkId = store.getLinkId(oppositeLinkName, false);
        if (oppositeLinkId < 0) {
            return EntityIterableBase.EMPTY;
        }
        // All four ids must resolve; a missing opposite type or opposite link also yields EMPTY.
        return new EntitiesWithLinkSortedIterable(store, entityTypeId, linkId, oppositeEntityTypeId, oppositeLinkId);
    }


    @NotNull
    public static EntityIterable sort(@NotNull final PersistentEntityStoreImpl store, @NotNull final String entityType,
                                      @NotNull final String propertyName, final boolean ascending) {
        // Sorts every entity of the type. An unknown type makes getAll return EMPTY, and the
        // overload below returns EMPTY for it too.
        return sort(store, entityType, propertyName, getAll(store, entityType), ascending);
    }

    @NotNull
    public static EntityIterable sort(@NotNull final PersistentEntityStoreImpl store, @NotNull final String entityType,
                                      @NotNull final String propertyName, @NotNull final EntityIterable rightOrder,
                                      final boolean ascending) {
        final int entityTypeId = store.getEntityTypeId(entityType, false);
        if (entityTypeId < 0) {
            return EntityIterableBase.EMPTY;
        }
        final int propId = store.getPropertyId(propertyName, false);
        // An unknown property does not empty the result: rightOrder comes back unsorted. An EMPTY
        // rightOrder is returned as is, without building a SortIterable.
        if (propId < 0 || rightOrder == EntityIterableBase.EMPTY) {
            return rightOrder;
        }

        // The sort draws on the entities that have the property, ordered by value, together with
        // rightOrder. The cast requires rightOrder to be an EntityIterableBase, or a
        // ClassCastException is thrown.
        return new SortIterable(store, findWithPropSortedByValue(store, entityType, propertyName),
                (EntityIterableBase) rightOrder, entityTypeId, ascending);
    }

    @NotNull
    public static EntityIterable sortLinks(@NotNull final PersistentEntityStoreImpl store,
                                           @NotNull final String entityType, @NotNull final EntityIterable sortedLinks,
                                           final boolean isMultiple, @NotNull final String linkName,
                                           @NotNull final EntityIterable rightOrder) {
        // Takes sortedLinks.getSource() rather than sortedLinks itself, and passes null for the
        // opposite type and link; that is what separates this overload from the next.
        final EntityIterable result = new SortIndirectIterable(store, entityType, (EntityIterableBase) sortedLinks.getSource(),
                linkName, (EntityIterableBase) rightOrder, null, null);
        // When isMultiple is set, the sorted result is wrapped through distinct, so any duplicates
        // produced through multiple links are handled by DistinctIterable.
        return isMultiple ? distinct(store, result) : result;
    }

    @NotNull
    public static EntityIterable sortLinks(@NotNull final PersistentEntityStoreImpl store,
                                           @NotNull final String entityType, @NotNull final EntityIterable sortedLinks,
                                           final boolean isMultiple, @NotNull final String linkName,
                                           @NotNull final EntityIterable rightOrder,
                                           @NotNull final String oppositeEntityType, @NotNull final String oppositeLinkName) {
        // Same construction as the overload above, but it hands the opposite entity type and link
        // names on to SortIndirectIterable.
        final EntityIterable result = new SortIndirectIterable(store, entityType, (EntityIterableBase) sortedLinks.getSource(),
                linkName, (EntityIterableBase) rightOrder, oppositeEntityType, oppositeLinkName);
        return isMultiple ? distinct(store, result) : result;
    }

    @NotNull
    public static EntityIterable mergeSorted(@NotNull final PersistentEntityStoreImpl store,
                                             @NotNull final List<EntityIterable> entityTypes, @NotNull final Comparator<Entity> comparator) {
        // Only the shared EMPTY instance is dropped; other iterables are kept in list order even
        // if they turn out to hold nothing.
        final List<EntityIterable> sortedImpls = new ArrayList<EntityIterable>();
        for (final EntityIterable it : entityTypes) {
            if (it != EntityIterableBase.EMPTY) {
                sortedImpls.add(it);
            }
        }
        // An input list that is empty or holds only EMPTY returns EMPTY instead of a
        // MergeSortedIterable over nothing.
        return sortedImpls.isEmpty() ? EntityIterableBase.EMPTY : new MergeSortedIterable(store, sortedImpls, comparator);
    }

    @NotNull
    public static EntityIterable distinct(@NotNull final PersistentEntityStoreImpl store, @NotNull final EntityIterable source) {
        // Any non-EMPTY source must be an EntityIterableBase, because of the cast.
        return source == EntityIterableBase.EMPTY ? source : new DistinctIterable(store, (EntityIterableBase) source);
    }

    @NotNull
    public static EntityIterable selectDistinct(@NotNull final PersistentEntityStoreImpl store,
                                                @NotNull final EntityIterable source, @NotNull final String linkName) {
        // Recursion strips stacked decorators one at a time; for example, a DistinctIterable over
        // a SortIterable loses both layers before the selection is built. The unwrap runs before
        // the EMPTY check, so a decorator around EMPTY is still peeled first.
        if (isDecoratorForSelectDistinct(source)) {
            return selectDistinct(store, ((EntityIterableDecoratorBase) source).getDecorated(), linkName);
        }
        if (source == EntityIterableBase.EMPTY) {
            return source;
        }
        final int linkId = store.getLinkId(linkName, false);
        if (linkId < 0) {
            // An unknown link name returns EMPTY rather than the source.
            return EntityIterableBase.EMPTY;
        }
        return new SelectDistinctIterable(store, (EntityIterableBase) source, linkId);
    }

    @NotNull
    public static EntityIterable selectManyDistinct(@NotNull final PersistentEntityStoreImpl store,
                                                    @NotNull final EntityIterable source, @NotNull final String linkName) {
        if (isDecoratorForSelectDistinct(source)) {
            // Unwraps the same decorators as selectDistinct, recursing until the source is no
            // longer one of them.
            return selectManyDistinct(store, ((EntityIterableDecoratorBase) source).getDecorated(), linkName);
        }
        if (source == EntityIterableBase.EMPTY) {
            return source;
        }
        final int linkId = store.getLinkId(linkName, false);
        if (linkId < 0) {
            return EntityIterableBase.EMPTY;
        }
        // The remaining steps match selectDistinct: an EMPTY source is returned as is, and an
        // unknown link gives EMPTY.
        return new SelectManyDistinctIterable(store, (EntityIterableBase) source, linkId);
    }

    // ordering decorators don't affect the result of a distinct selection, so they can be unwrapped
    private static boolean isDecoratorForSelectDistinct(@NotNull final EntityIterable source) {
        // Exactly these five types are unwrapped; any other decorator stays as the source and is
        // passed to the selection iterable as it is.
        return source instanceof SortIterable || source instanceof SortIndirectIterable ||
                source instanceof EntityReverseIterable || source instanceof DistinctIterable || source instanceof SortResultIterable;
    }
}
