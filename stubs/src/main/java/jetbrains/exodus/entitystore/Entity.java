// Stand-in for the entity store library: an entity of a named type with properties, blobs and links.
package jetbrains.exodus.entitystore;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import jetbrains.exodus.database.ByteIterable;

public interface Entity extends Comparable<Entity> {
  EntityStore getStore();

  EntityId getId();

  String toIdString();

  String getType();

  int getVersion();

  boolean isUpToDate();

  List<Entity> getHistory();

  Entity getNextVersion();

  Entity getPreviousVersion();

  boolean delete();

  Comparable getProperty(String propertyName);

  boolean setProperty(String propertyName, Comparable value);

  ByteIterable getRawProperty(String propertyName);

  boolean setRawProperty(String propertyName, ByteIterable value);

  boolean deleteProperty(String propertyName);

  List<String> getPropertyNames();

  InputStream getBlob(String blobName);

  long getBlobSize(String blobName);

  String getBlobString(String blobName);

  void setBlob(String blobName, InputStream blob);

  void setBlob(String blobName, File file);

  boolean setBlobString(String blobName, String blobString);

  boolean deleteBlob(String blobName);

  List<String> getBlobNames();

  boolean addLink(String linkName, Entity target);

  Entity getLink(String linkName);

  EntityIterable getLinks(Collection<String> linkNames);

  boolean setLink(String linkName, Entity target);

  EntityIterable getLinks(String linkName);

  boolean deleteLink(String linkName, Entity entity);

  void deleteLinks(String linkName);

  List<String> getLinkNames();

  /**
   * The current version of this entity (itself unless it is an earlier version).
   */
  default Entity getUpToDateVersion() {
    return this;
  }

  /**
   * Keeps a new entity in memory only: it is never written to the store (guest data).
   */
  default void markAsTemporary() {
    throw new UnsupportedOperationException("Entity " + this + " can't be marked as temporary.");
  }
}
