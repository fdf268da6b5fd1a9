/*
 * Presents one recorded entity change as a TransientEntity, so code that expects an entity can
 * also ask about the change itself. The constructor reads the change's transient entity once, and
 * nearly every member forwards to that entity unchanged. Only the snapshot accessor, the
 * change-type test, the per-property change test and the old-value lookup read the change. Writes
 * go to the live entity and never touch the snapshot, so old values stay as they were before the
 * session.
 */
package jetbrains.mps.businessRules.runtime.dnqIntegration;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delegates to the transient entity of a change and also exposes the change's snapshot entity and type.
 */
public class TransientEntityWrapper implements TransientEntity {

    /**
     * Holds the source of the snapshot entity, the change type and the changed property names.
     * These are read from the change on each call and are not cached.
     */
    private final TransientEntityChange change;
    /**
     * Taken from the change once, at construction, and used by every delegating member. If the
     * change later handed out a different entity, this wrapper would keep the first one.
     */
    private final TransientEntity wrappedEntity;

    /**
     * A null change throws NullPointerException here, because its transient entity is fetched at
     * once.
     */
    public TransientEntityWrapper(TransientEntityChange change) {
        this.change = change;
        this.wrappedEntity = change.getTransientEntity();
    }

    /**
     * Returns the snapshot exactly as the change gives it. Callers should allow for null, as
     * getPropertyOldValue does.
     */
    public TransientEntity getOriginalEntity() {
        return change.getSnaphotEntity();
    }

    /**
     * Reads the change's type rather than the entity's own state, so it is true only for an ADD
     * change. Any other change type gives false, whatever isNew reports.
     */
    public boolean isAdded() {
        return change.getChangeType() == EntityChangeType.ADD;
    }

    /**
     * Members without their own comment forward to wrappedEntity unchanged, returning its result
     * and letting its exceptions through.
     */
    public boolean isNew() {
        return wrappedEntity.isNew();
    }

    public boolean isSaved() {
        return wrappedEntity.isSaved();
    }

    public boolean isRemoved() {
        return wrappedEntity.isRemoved();
    }

    public boolean isReadonly() {
        return wrappedEntity.isReadonly();
    }

    /**
     * The declared IllegalStateException comes from the wrapped entity and passes straight
     * through.
     */
    @NotNull
    public PersistentEntity getPersistentEntity() throws IllegalStateException {
        return wrappedEntity.getPersistentEntity();
    }

    @NotNull
    public List<Pair<String, EntityIterable>> getIncomingLinks() {
        return wrappedEntity.getIncomingLinks();
    }

    public long getLinksSize(@NotNull String linkName) {
        return wrappedEntity.getLinksSize(linkName);
    }

    /**
     * Asks only the entity. Once its tracking is cleared this can be false while hasChanges("x")
     * is still true through the change's property set.
     */
    public boolean hasChanges() {
        return wrappedEntity.hasChanges();
    }

    /**
     * For example, if the entity no longer reports "name" but the change's changed properties
     * contain "name", the result is true. When the change gives a null set, only the entity's
     * answer counts.
     */
    public boolean hasChanges(String property) {
        // the change keeps what the session changed once the flush has cleared the entity's own tracking
        return wrappedEntity.hasChanges(property) || (change.getChangedProperties() != null && change.getChangedProperties().contains(property));
    }

    /**
     * Unlike the single-property overload, this does not look at the change's property set.
     */
    public boolean hasChangesExcepting(String[] properties) {
        return wrappedEntity.hasChangesExcepting(properties);
    }

    /**
     * Added and removed links come only from the entity's own tracking; the change is not asked
     * for link changes.
     */
    public EntityIterable getAddedLinks(String name) {
        return wrappedEntity.getAddedLinks(name);
    }

    public EntityIterable getRemovedLinks(String name) {
        return wrappedEntity.getRemovedLinks(name);
    }

    public EntityIterable getAddedLinks(Set<String> linkNames) {
        return wrappedEntity.getAddedLinks(linkNames);
    }

    public EntityIterable getRemovedLinks(Set<String> linkNames) {
        return wrappedEntity.getRemovedLinks(linkNames);
    }

    public String getDebugPresentation() {
        return wrappedEntity.getDebugPresentation();
    }

    @NotNull
    public EntityStore getStore() {
        return wrappedEntity.getStore();
    }

    @NotNull
    public EntityId getId() {
        return wrappedEntity.getId();
    }

    @NotNull
    public String toIdString() {
        return wrappedEntity.toIdString();
    }

    @NotNull
    public String getType() {
        return wrappedEntity.getType();
    }

    public int getVersion() {
        return wrappedEntity.getVersion();
    }

    public boolean isUpToDate() {
        return wrappedEntity.isUpToDate();
    }

    @NotNull
    public List<Entity> getHistory() {
        return wrappedEntity.getHistory();
    }

    @Nullable
    public Entity getNextVersion() {
        return wrappedEntity.getNextVersion();
    }

    @Nullable
    public Entity getPreviousVersion() {
        return wrappedEntity.getPreviousVersion();
    }

    /**
     * Deletes the live wrapped entity; the snapshot held by the change is left as it was.
     */
    public boolean delete() {
        return wrappedEntity.delete();
    }

    @Nullable
    public Comparable getProperty(@NotNull String propertyName) {
        return wrappedEntity.getProperty(propertyName);
    }

    /**
     * Property, blob and link writers all act on the wrapped entity. Where a snapshot exists,
     * getPropertyOldValue keeps returning the value from before the session.
     */
    public boolean setProperty(@NotNull String propertyName, @NotNull Comparable value) {
        return wrappedEntity.setProperty(propertyName, value);
    }

    @Nullable
    public ByteIterable getRawProperty(@NotNull String propertyName) {
        return wrappedEntity.getRawProperty(propertyName);
    }

    public boolean setRawProperty(@NotNull String propertyName, @NotNull ByteIterable value) {
        return wrappedEntity.setRawProperty(propertyName, value);
    }

    public boolean deleteProperty(@NotNull String propertyName) {
        return wrappedEntity.deleteProperty(propertyName);
    }

    @NotNull
    public List<String> getPropertyNames() {
        return wrappedEntity.getPropertyNames();
    }

    @Nullable
    public InputStream getBlob(@NotNull String blobName) {
        return wrappedEntity.getBlob(blobName);
    }

    public long getBlobSize(@NotNull String blobName) {
        return wrappedEntity.getBlobSize(blobName);
    }

    @Nullable
    public String getBlobString(@NotNull String blobName) {
        return wrappedEntity.getBlobString(blobName);
    }

    public void setBlob(@NotNull String blobName, @NotNull InputStream blob) {
        wrappedEntity.setBlob(blobName, blob);
    }

    public void setBlob(@NotNull String blobName, @NotNull File file) {
        wrappedEntity.setBlob(blobName, file);
    }

    public boolean setBlobString(@NotNull String blobName, @NotNull String blobString) {
        return wrappedEntity.setBlobString(blobName, blobString);
    }

    public boolean deleteBlob(@NotNull String blobName) {
        return wrappedEntity.deleteBlob(blobName);
    }

    @NotNull
    public List<String> getBlobNames() {
        return wrappedEntity.getBlobNames();
    }

    public boolean addLink(@NotNull String linkName, @NotNull Entity target) {
        return wrappedEntity.addLink(linkName, target);
    }

    @Nullable
    public Entity getLink(@NotNull String linkName) {
        return wrappedEntity.getLink(linkName);
    }

    @NotNull
    public EntityIterable getLinks(@NotNull Collection<String> linkNames) {
        return wrappedEntity.getLinks(linkNames);
    }

    public boolean setLink(@NotNull String linkName, @NotNull Entity target) {
        return wrappedEntity.setLink(linkName, target);
    }

    @NotNull
    public EntityIterable getLinks(@NotNull String linkName) {
        return wrappedEntity.getLinks(linkName);
    }

    public boolean deleteLink(@NotNull String linkName, @NotNull Entity entity) {
        return wrappedEntity.deleteLink(linkName, entity);
    }

    public void deleteLinks(@NotNull String linkName) {
        wrappedEntity.deleteLinks(linkName);
    }

    /**
     * The old value comes from the snapshot entity of the change (the entity as it was before the
     * session), which outlives the flush; without one, from the wrapped entity's change tracking.
     */
    @Nullable
    public Comparable getPropertyOldValue(@NotNull String propertyName) {
        // For example, with a snapshot holding "status" = "open" and the entity now holding
        // "closed", the result is "open". If a snapshot exists but lacks the property, its null is
        // returned rather than falling back to the entity. The change is asked for the snapshot
        // twice.
        return change.getSnaphotEntity() != null ? change.getSnaphotEntity().getProperty(propertyName) : wrappedEntity.getPropertyOldValue(propertyName);
    }

    @NotNull
    public List<String> getLinkNames() {
        return wrappedEntity.getLinkNames();
    }

    /**
     * The other entity is passed through as given, so ordering follows the wrapped entity's
     * comparison.
     */
    public int compareTo(final Entity o) {
        return wrappedEntity.compareTo(o);
    }

    /**
     * Equality and hash code both come from the wrapped entity, so the two stay consistent with
     * each other as far as that entity keeps the contract.
     */
    public boolean equals(final Object obj) {
        return wrappedEntity.equals(obj);
    }

    public int hashCode() {
        return wrappedEntity.hashCode();
    }

    /**
     * Each paired-link helper updates both link directions through the wrapped entity; the
     * change's snapshot is not touched.
     */
    public void setToOne(@NotNull String linkName, @Nullable Entity target) {
        wrappedEntity.setToOne(linkName, target);
    }

    public void setManyToOne(@NotNull String manyToOneLinkName, @NotNull String oneToManyLinkName, @Nullable Entity one) {
        wrappedEntity.setManyToOne(manyToOneLinkName, oneToManyLinkName, one);
    }

    public void clearOneToMany(@NotNull String manyToOneLinkName, @NotNull String oneToManyLinkName) {
        wrappedEntity.clearOneToMany(manyToOneLinkName, oneToManyLinkName);
    }

    public void createManyToMany(@NotNull String e1Toe2LinkName, @NotNull String e2Toe1LinkName, @NotNull Entity e2) {
        wrappedEntity.createManyToMany(e1Toe2LinkName, e2Toe1LinkName, e2);
    }

    public void clearManyToMany(@NotNull String e1Toe2LinkName, @NotNull String e2Toe1LinkName) {
        wrappedEntity.clearManyToMany(e1Toe2LinkName, e2Toe1LinkName);
    }

    public void setOneToOne(@NotNull String e1Toe2LinkName, @NotNull String e2Toe1LinkName, @Nullable Entity e2) {
        wrappedEntity.setOneToOne(e1Toe2LinkName, e2Toe1LinkName, e2);
    }

    public void removeOneToMany(@NotNull String manyToOneLinkName, @NotNull String oneToManyLinkName, @NotNull Entity many) {
        wrappedEntity.removeOneToMany(manyToOneLinkName, oneToManyLinkName, many);
    }

    public void removeFromParent(@NotNull String parentToChildLinkName, @NotNull String childToParentLinkName) {
        wrappedEntity.removeFromParent(parentToChildLinkName, childToParentLinkName);
    }

    public void removeChild(@NotNull String parentToChildLinkName, @NotNull String childToParentLinkName) {
        wrappedEntity.removeChild(parentToChildLinkName, childToParentLinkName);
    }

    public void setChild(@NotNull String parentToChildLinkName, @NotNull String childToParentLinkName, @NotNull Entity child) {
        wrappedEntity.setChild(parentToChildLinkName, childToParentLinkName, child);
    }

    public void clearChildren(@NotNull String parentToChildLinkName) {
        wrappedEntity.clearChildren(parentToChildLinkName);
    }

    public void addChild(@NotNull String parentToChildLinkName, @NotNull String childToParentLinkName, @NotNull Entity child) {
        wrappedEntity.addChild(parentToChildLinkName, childToParentLinkName, child);
    }

    /**
     * The parent comes back unwrapped, so change-aware members such as isAdded or
     * getOriginalEntity are not available on it.
     */
    public Entity getParent() {
        return wrappedEntity.getParent();
    }
}
