/*
 * Persistent entity backed by a BerkeleyDbEntityStore and identified by a BerkeleyDbEntityId. A
 * negative id version marks the current version, and toString labels any other version a history
 * item. Almost every operation delegates to the store. Property and link reads also use a
 * per-entity cache held on the instance that the store's entity cache returns from putIfNotCached,
 * which is not necessarily this object. The cache maps are created lazily, and every access to
 * them synchronizes on that instance. Link additions and replacements are reported to the current
 * store transaction before the store itself is changed.
 */
package com.jetbrains.teamsys.database;

import jetbrains.exodus.core.dataStructures.hash.IntHashMap;
import jetbrains.exodus.core.util.LightByteArrayOutputStream;
import jetbrains.exodus.core.util.StringBuilderSpinAllocator;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BerkeleyDbEntity implements Entity {

    /**
     * Zero-byte stream that setBlobString passes as the blob for an empty string.
     */
    @NotNull
    static final ByteArrayInputStream EMPTY_INPUT_STREAM = new ByteArrayInputStream(new byte[0]);
    @NotNull
    static final String EMPTY_STRING = "";

    @NotNull
    private final BerkeleyDbEntityStore _store;
    @NotNull
    private final BerkeleyDbEntityId _id;
    /**
     * Cached property values keyed by property id. A key mapped to null records that the value was
     * read as null, so lookups test containsKey rather than the value. The map stays null until
     * the first value is cached.
     */
    private IntHashMap<Comparable> _props;
    /**
     * Cached link target ids keyed by link id, with null meaning the link was read and had no
     * target.
     */
    private IntHashMap<BerkeleyDbEntityId> _links;
    /**
     * Id string built lazily by toIdStringImpl.
     */
    private String _idString;

    public BerkeleyDbEntity(@NotNull BerkeleyDbEntityStore store, @NotNull BerkeleyDbEntityId id) {
        _store = store;
        _id = id;
    }

    /**
     * The pooled builder is handed back in finally, so it is released even if getType or the id
     * formatting throws.
     */
    public String toString() {
        final StringBuilder sb = StringBuilderSpinAllocator.alloc();
        try {
            sb.append(getType());
            sb.append(": id = ");
            _id.toString(sb);

            final int version = _id.getVersion();
            sb.append(version < 0 ?
                    "[up-to-date]" :
                    "[history item]"
            );
            return sb.toString();
        } finally {
            StringBuilderSpinAllocator.dispose(sb);
        }

    }

    @NotNull
    public EntityStore getStore() {
        return _store;
    }

    @NotNull
    public BerkeleyDbEntityId getId() {
        return _id;
    }

    @NotNull
    public String toIdString() {
        // Goes through the cached instance, so the id string is built once and reused by every
        // caller that reaches it.
        return _store.getEntityCache().putIfNotCached(this).toIdStringImpl();
    }

    @NotNull
    public String getType() {
        return _store.getEntityType(getId().getTypeId());
    }

    public int getVersion() {
        // Delegates to the cached instance; getVersionImpl replaces a negative version with the
        // store's last version.
        return _store.getEntityCache().putIfNotCached(this).getVersionImpl();
    }

    @Nullable
    public Entity getUpToDateVersion() {
        final Entity result = _store.getAndCheckThreadSession().getEntity(new BerkeleyDbEntityId(_id));
        // If the session returns an entity whose id equals this one, this object is returned
        // instead of the duplicate; otherwise the looked-up entity, or null, is returned.
        return (result == null || !result.getId().equals(getId())) ? result : this;
    }

    public boolean isUpToDate() {
        final BerkeleyDbEntityId id = _id;

        final int version = id.getVersion();
        // For example, version 3 is current when the store's last version is 3, but not when it is
        // 4.
        return version < 0 || version == _store.getLastVersion(id);
    }

    public void newVersion() {
        _store.newVersion(this);
    }

    @NotNull
    public List<Entity> getHistory() {
        // Walks the previous-version chain newest first and excludes this entity. With no previous
        // version, the shared immutable empty list is returned, so callers must not modify it.
        Entity entity = getPreviousVersion();
        if (entity != null) {
            final List<Entity> result = new ArrayList<Entity>();
            do {
                result.add(entity);
                entity = entity.getPreviousVersion();
            } while (entity != null);
            return result;
        }
        //noinspection unchecked
        return Collections.EMPTY_LIST;
    }

    @Nullable
    public Entity getNextVersion() {
        return _store.getNextVersion(this);
    }

    @Nullable
    public Entity getPreviousVersion() {
        return _store.getPreviousVersion(this);
    }

    public void delete() {
        _store.deleteEntity(this);
    }

    @NotNull
    public Map<String, EntityId> getIncomingLinks() {
        return _store.getIncomingLinks(this);
    }

    @Nullable
    public <T extends Comparable> T getProperty(@NotNull final String propertyName) {
        // Current entities read and cache every property in one store call. History items below
        // fetch only the requested property.
        if (isUpToDate()) {
            // ask all properties and cache them
            return getPropertyAndCacheAll(propertyName);
        }

        // A negative property id means there is nothing to look up, so null is returned without
        // reading the store.
        final int propertyId = _store.getPropertyId(propertyName, false);
        if (propertyId < 0) {
            return null;
        }

        final BerkeleyDbEntity cached = _store.getEntityCache().putIfNotCached(this);
        // A cached null counts as a hit because containsKey is checked, not the value.
        synchronized (cached) {
            if (cached._props != null) {
                if (cached._props.containsKey(propertyId)) {
                    //noinspection unchecked
                    return (T) cached._props.get(propertyId);
                }
            }
        }

        // On a miss, the single value is read from the store and cached, even when it is null.
        final T value = (T) _store.getProperty(this, propertyName);
        cachePropertyValue(propertyId, cached, value);
        return value;
    }

    @Nullable
    private <T extends Comparable> T getPropertyAndCacheAll(@NotNull final String propertyName) {
        final int propertyId = _store.getPropertyId(propertyName, false);
        if (propertyId < 0) {
            return null;
        }

        final BerkeleyDbEntity cached = _store.getEntityCache().putIfNotCached(this);
        synchronized (cached) {
            if (cached._props != null) {
                if (cached._props.containsKey(propertyId)) {
                    //noinspection unchecked
                    return (T) cached._props.get(propertyId);
                }
            }
        }

        // If the store returns no map at all, only the requested id is cached as null.
        final Map<Integer, Comparable> values = _store.getPropertiesValues(this);
        if (values == null) {
            cachePropertyValue(propertyId, cached, null);
            return null;
        }

        T res = null;
        // Every returned value is cached, and the requested one is picked out by id. If the
        // requested id is absent from the map, it stays uncached, so the next call asks the store
        // again.
        for (Integer key : values.keySet()) {
            final Comparable value = values.get(key);
            cachePropertyValue(key, cached, value);
            if (key == propertyId) {
                //noinspection unchecked
                res = (T) value;
            }
        }
        return res;
    }

    public <T extends Comparable> void setProperty(@NotNull String propertyName, @NotNull T value) {
        _store.setProperty(this, propertyName, value);
    }

    public void deleteProperty(@NotNull String propertyName) {
        _store.deleteProperty(this, propertyName);
    }


    @NotNull
    public List<String> getPropertyNames() {
        return _store.getProperties(this);
    }

    public void clearProperties() {
        _store.clearProperties(this);
    }

    @Nullable
    public InputStream getBlob(@NotNull String blobName) {
        // Runtime exceptions pass through unchanged, and checked exceptions are wrapped in a
        // RuntimeException. The other blob accessors follow the same rule.
        try {
            return _store.getBlob(this, blobName);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e); // TODO: introduce proper exception class.
            }
        }
    }

    @Nullable
    public String getBlobString(@NotNull String blobName) {
        // TODO: consider caching blobs
        try {
            return _store.getBlobString(this, blobName);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e); // TODO: introduce proper exception class.
            }
        }
    }

    public void setBlob(@NotNull String blobName, @NotNull InputStream blob) {
        try {
            _store.setBlob(this, blobName, blob);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e); // TODO: introduce proper exception class.
            }
        }
    }

    public void setBlob(@NotNull String blobName, @NotNull File file) {
        try {
            _store.setBlob(this, blobName, file);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e); // TODO: introduce proper exception class.
            }
        }
    }

    public void setBlobString(@NotNull String blobName, @NotNull String blobString) {
        // TODO: try to use File for longest blob strings.
        if (blobString.length() == 0) {
            // An empty string is stored as a zero-length blob without going through writeUTF.
            setBlob(blobName, EMPTY_INPUT_STREAM);
        } else {
            final LightByteArrayOutputStream output = new LightByteArrayOutputStream();
            try {
                IOUtil.writeUTF(output, blobString);
            } catch (IOException e) {
                throw new RuntimeException(e); // TODO: introduce a proper exception class
            }
            // The stream is bounded by size() because toByteArray exposes the whole internal
            // buffer, including unused capacity past the written bytes.
            setBlob(blobName, new ByteArrayInputStream(output.toByteArray(), 0, output.size())); // TODO: more efficient implementation?
        }
    }

    public void deleteBlob(@NotNull String blobName) {
        _store.deleteBlob(this, blobName);
    }

    @NotNull
    public List<String> getBlobNames() {
        return _store.getBlobProperties(this);
    }

    public void addLink(@NotNull final String linkName, @NotNull Entity target) {
        final int linkId = _store.getLinkId(linkName, true);
        final BerkeleyDbTransaction txn = _store.getAndCheckCurrentStoreTransaction();
        // The cast requires the target to be a BerkeleyDbEntity. The transaction hears linkAdded
        // before the store writes the link.
        txn.linkAdded(this, (BerkeleyDbEntity) target, linkId);
        _store.addLink(this, target, linkId);
    }

    @Nullable
    public Entity getLink(@NotNull final String linkName) {
        final int linkId = _store.getLinkId(linkName, false);
        if (linkId < 0) {
            return null;
        }

        final BerkeleyDbEntity cached = _store.getEntityCache().putIfNotCached(this);
        synchronized (cached) {
            if (cached._links != null) {
                if (cached._links.containsKey(linkId)) {
                    final BerkeleyDbEntityId id = cached._links.get(linkId);
                    // A cached null id means no target. Otherwise a new entity object wraps the
                    // cached id.
                    return id == null ? null : new BerkeleyDbEntity(_store, id);
                }
            }
        }

        // On a miss, the target is loaded and its id cached, or null when there is no target.
        final Entity link = _store.getLink(this, linkId);
        cacheLinkValue(linkId, cached, link == null ? null : (BerkeleyDbEntityId) link.getId());

        return link;
    }

    public void setLink(@NotNull String linkName, @NotNull Entity target) {
        final int linkId = _store.getLinkId(linkName, true);
        final BerkeleyDbTransaction txn = _store.getAndCheckCurrentStoreTransaction();
        // The current target is read first so the transaction receives linkDeleted for it before
        // linkAdded for the new one.
        final BerkeleyDbEntity oldTarget = (BerkeleyDbEntity) _store.getLink(this, linkId);
        if (oldTarget != null) {
            txn.linkDeleted(this, oldTarget, linkId);
        }
        txn.linkAdded(this, (BerkeleyDbEntity) target, linkId);
        _store.setLink(this, linkId, target);
    }

    @NotNull
    public EntityIterable getLinks(@NotNull String linkName) {
        final int linkId = _store.getLinkId(linkName, false);
        if (linkId < 0) {
            // A link name without an id yields the shared empty iterable.
            return EntityIterableBase.EMPTY;
        }

        return _store.getLinks(this, linkId);
    }

    public void deleteLink(@NotNull String linkName, @NotNull Entity entity) {
        final int linkId = _store.getLinkId(linkName, false);
        if (linkId < 0) {
            return;
        }
        _store.deleteLink(this, linkId, (BerkeleyDbEntity) entity);
    }

    public void deleteLinks(@NotNull String linkName) {
        // Each linked entity is removed one at a time through deleteLink under the same name.
        final EntityIterable links = getLinks(linkName);
        for (Entity linked : links) {
            deleteLink(linkName, linked);
        }
    }

    @NotNull
    public List<String> getLinkNames() {
        return _store.getLinkNames(this);
    }

    public void markAsTemporary() {
        // Persistent entities always reject this call.
        throw new UnsupportedOperationException("Persistent entity can't be marked as temporary.");
    }

    public void deleteLinks() {
        _store.deleteLinks(this);
    }

    /**
     * Consistent with equals, which requires an equal id and the very same store instance.
     */
    public int hashCode() {
        return _store.hashCode() + _id.hashCode();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BerkeleyDbEntity)) return false;

        final BerkeleyDbEntity that = (BerkeleyDbEntity) o;
        return _id.equals(that._id) && _store == that._store;
    }

    /**
     * Ordering looks only at ids and ignores which store the entity belongs to.
     */
    public int compareTo(@NotNull Entity entity) {
        return _id.compareTo(entity.getId());
    }

    // implementation methods

    private String toIdStringImpl() {
        // Built once, then reused on later calls to the same instance.
        if (_idString == null) {
            _idString = _id.toString();
        }
        return _idString;
    }

    /**
     * Public and static so the store can fill the cache of any cached instance, and it locks on
     * that instance as the readers do.
     */
    public static <T extends Comparable> void cachePropertyValue(final int propertyId, @NotNull final BerkeleyDbEntity cached, @Nullable final T value) {
        synchronized (cached) {
            if (cached._props == null) {
                cached._props = new IntHashMap<Comparable>(5, 1.7f);
            }
            cached._props.put(propertyId, value);
        }
    }

    public static void cacheLinkValue(int linkId, @NotNull BerkeleyDbEntity cached, @Nullable BerkeleyDbEntityId value) {
        synchronized (cached) {
            if (cached._links == null) {
                cached._links = new IntHashMap<BerkeleyDbEntityId>(5, 1.7f);
            }
            cached._links.put(linkId, value);
        }
    }

    /**
     * Removes one cached link. Once the map is empty it is dropped, which returns to the state
     * before any link was cached.
     */
    public static void clearCachedLink(final int linkId, @NotNull BerkeleyDbEntity cached) {
        synchronized (cached) {
            if (cached._links != null) {
                cached._links.remove(linkId);
                if (cached._links.size() == 0) {
                    cached._links = null;
                }
            }
        }
    }

    /**
     * Synchronized on this object, the same monitor the static cache helpers use when this is the
     * cached instance.
     */
    synchronized void clearCaches() {
        _props = null;
        _links = null;
    }

    int getVersionImpl() {
        final BerkeleyDbEntityId id = _id;
        int version = id.getVersion();
        // For example, version -1 with a last stored version of 4 yields 4.
        if (version < 0) {
            // up-to-date entity: use the last stored version
            version = _store.getLastVersion(id);
        }
        return version;
    }

}
