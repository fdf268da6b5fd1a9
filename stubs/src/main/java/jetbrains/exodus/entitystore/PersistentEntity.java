// Stand-in for the entity store library: an entity of the persistent store; works through the thread's current transaction.
package jetbrains.exodus.entitystore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jetbrains.exodus.database.ByteIterable;
import jetbrains.exodus.entitystore.iterate.MultiLinkIterable;

public class PersistentEntity implements Entity {
  private final PersistentEntityStoreImpl store;
  private final PersistentEntityId id;

  public PersistentEntity(PersistentEntityStoreImpl store, PersistentEntityId id) {
    this.store = store;
    this.id = id;
  }

  private PersistentStoreTransactionImpl txn() {
    PersistentStoreTransaction txn = store.getCurrentTransaction();
    return txn != null ? (PersistentStoreTransactionImpl) txn : new PersistentStoreTransactionImpl(store);
  }

  private PersistentStoreTransactionImpl writeTxn() {
    return (PersistentStoreTransactionImpl) store.getAndCheckCurrentTransaction();
  }

  private EntityData data() {
    EntityData data = txn().read(id);
    if (data == null) {
      throw new EntityStoreException("Entity " + id + " not found");
    }
    return data;
  }

  public PersistentEntityStoreImpl getStore() {
    return store;
  }

  public PersistentEntityId getId() {
    return id;
  }

  public String toIdString() {
    return id.toString();
  }

  public String getType() {
    return store.getEntityType(id.getTypeId());
  }

  public int getVersion() {
    return data().version;
  }

  public boolean isUpToDate() {
    return true;
  }

  public List<Entity> getHistory() {
    return new ArrayList<Entity>();
  }

  public Entity getNextVersion() {
    return null;
  }

  public Entity getPreviousVersion() {
    return null;
  }

  public boolean delete() {
    return writeTxn().deleteEntity(id);
  }

  public Comparable getProperty(String propertyName) {
    return data().properties.get(propertyName);
  }

  public boolean setProperty(String propertyName, Comparable value) {
    return writeTxn().setProperty(id, propertyName, value);
  }

  public ByteIterable getRawProperty(String propertyName) {
    // Always null in this stub, unlike the library, whose entities return the stored property's
    // raw bytes.
    return null;
  }

  public boolean setRawProperty(String propertyName, ByteIterable value) {
    throw new UnsupportedOperationException("Raw properties are not kept");
  }

  public boolean deleteProperty(String propertyName) {
    return writeTxn().deleteProperty(id, propertyName);
  }

  public List<String> getPropertyNames() {
    return data().getPropertyNames();
  }

  public InputStream getBlob(String blobName) {
    byte[] bytes = PersistentStoreTransactionImpl.blobToBytes(data().blobs.get(blobName));
    return bytes == null ? null : new ByteArrayInputStream(bytes);
  }

  public long getBlobSize(String blobName) {
    byte[] bytes = PersistentStoreTransactionImpl.blobToBytes(data().blobs.get(blobName));
    return bytes == null ? -1 : bytes.length;
  }

  public String getBlobString(String blobName) {
    return PersistentStoreTransactionImpl.blobToString(data().blobs.get(blobName));
  }

  public void setBlob(String blobName, InputStream blob) {
    writeTxn().setBlob(id, blobName, PersistentStoreTransactionImpl.readAll(blob));
  }

  public void setBlob(String blobName, File file) {
    writeTxn().setBlob(id, blobName, PersistentStoreTransactionImpl.readAll(file));
  }

  public boolean setBlobString(String blobName, String blobString) {
    writeTxn().setBlob(id, blobName, blobString);
    return true;
  }

  public boolean deleteBlob(String blobName) {
    return writeTxn().deleteBlob(id, blobName);
  }

  public List<String> getBlobNames() {
    return data().getBlobNames();
  }

  public boolean addLink(String linkName, Entity target) {
    return writeTxn().addLink(id, linkName, target.getId());
  }

  public Entity getLink(String linkName) {
    PersistentStoreTransactionImpl txn = txn();
    List<EntityId> targets = txn.getLinkTargets(id, linkName);
    return targets.isEmpty() ? null : txn.wrap(targets.get(0));
  }

  public EntityIterable getLinks(final Collection<String> linkNames) {
    return new MultiLinkIterable(store, linkNames) {
      protected List<EntityId> targets(PersistentStoreTransactionImpl txn, String linkName) {
        return txn.getLinkTargets(id, linkName);
      }
    };
  }

  public boolean setLink(String linkName, Entity target) {
    return writeTxn().setLink(id, linkName, target.getId());
  }

  public EntityIterable getLinks(String linkName) {
    return txn().getLinksIterable(id, linkName);
  }

  public boolean deleteLink(String linkName, Entity entity) {
    return writeTxn().deleteLink(id, linkName, entity.getId());
  }

  public void deleteLinks(String linkName) {
    writeTxn().deleteLinks(id, linkName);
  }

  public List<String> getLinkNames() {
    return data().getLinkNames();
  }

  public int compareTo(Entity o) {
    return id.compareTo(o.getId());
  }

  public boolean equals(Object o) {
    return o instanceof Entity && id.equals(((Entity) o).getId());
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getType() + "[" + id + "]";
  }
}
