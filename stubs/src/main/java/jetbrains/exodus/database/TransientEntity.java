// Stand-in for the entity store library: an entity seen through a transient session (tracks changes until commit).
package jetbrains.exodus.database;

import java.util.List;
import java.util.Set;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntity;

public interface TransientEntity extends Entity {
  boolean isNew();

  boolean isSaved();

  boolean isRemoved();

  boolean isReadonly();

  PersistentEntity getPersistentEntity();

  List<Pair<String, EntityIterable>> getIncomingLinks();

  long getLinksSize(String linkName);

  boolean hasChanges();

  boolean hasChanges(String property);

  boolean hasChangesExcepting(String[] properties);

  EntityIterable getAddedLinks(String name);

  EntityIterable getRemovedLinks(String name);

  EntityIterable getAddedLinks(Set<String> linkNames);

  EntityIterable getRemovedLinks(Set<String> linkNames);

  String getDebugPresentation();

  Comparable getPropertyOldValue(String propertyName);

  void setToOne(String linkName, Entity target);

  void setManyToOne(String manyToOneLinkName, String oneToManyLinkName, Entity one);

  void clearOneToMany(String manyToOneLinkName, String oneToManyLinkName);

  void createManyToMany(String e1Toe2LinkName, String e2Toe1LinkName, Entity e2);

  void clearManyToMany(String e1Toe2LinkName, String e2Toe1LinkName);

  void setOneToOne(String e1Toe2LinkName, String e2Toe1LinkName, Entity e2);

  void removeOneToMany(String manyToOneLinkName, String oneToManyLinkName, Entity many);

  void removeFromParent(String parentToChildLinkName, String childToParentLinkName);

  void removeChild(String parentToChildLinkName, String childToParentLinkName);

  void setChild(String parentToChildLinkName, String childToParentLinkName, Entity child);

  void clearChildren(String parentToChildLinkName);

  void addChild(String parentToChildLinkName, String childToParentLinkName, Entity child);

  Entity getParent();

  /**
   * Temporary entities are kept in memory only and never saved (see Entity.markAsTemporary).
   */
  default boolean isTemporary() {
    return false;
  }
}
