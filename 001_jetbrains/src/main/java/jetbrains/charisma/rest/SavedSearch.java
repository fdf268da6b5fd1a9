/*
 * Wraps a stored saved-query entity as a JAXB "search" element for REST replies. The constructor
 * reads the entity's name, share groups and query text once and stores them as plain strings. The
 * getters then return that snapshot, so later changes to the entity do not show. The query text
 * becomes the element body, and the other three values become attributes.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "search"
)
@XmlType(
  name = "SavedSearch"
)
public class SavedSearch {
  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "visibleForGroup"
  )
  private String visibleForGroup;
  @XmlAttribute(
    name = "updatableByGroup"
  )
  private String updatableByGroup;
  @XmlValue
  private String value;

  /**
   * JAXB needs a no-argument constructor to create instances.
   */
  public SavedSearch() {
  }

  /**
   * Each eval method reads from the entity store, so the entity must be readable at construction
   * time.
   */
  public SavedSearch(Entity query) {
    this.name = evalName(query);
    this.visibleForGroup = evalVisibleForGroup(query);
    this.updatableByGroup = evalUpdatableByGroup(query);
    this.value = evalValue(query);

  }

  public String getName() {
    return this.name;
  }

  public String getVisibleForGroup() {
    return this.visibleForGroup;
  }

  public String getUpdatableByGroup() {
    return this.updatableByGroup;
  }

  public String getValue() {
    return this.value;
  }

  private String evalName(Entity query) {
    // "<noname>" is passed as the fallback value for a missing name.
    return PrimitiveAssociationSemantics.get(query, "name", String.class, "<noname>");
  }

  private String evalVisibleForGroup(Entity query) {
    // If the query has no share group, the attribute stays null and JAXB omits it; otherwise it
    // carries the group's name, with "All Users" passed as the fallback.
    return (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(query, "WatchFolder")).getShareGroup(query), null) ? null : PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(query, "WatchFolder")).getShareGroup(query), "name", String.class, "All Users"));
  }

  private String evalUpdatableByGroup(Entity query) {
    // Same rule as the visible-group attribute, applied to the group allowed to update the query.
    return (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(query, "WatchFolder")).getUpdateShareGroup(query), null) ? null : PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(query, "WatchFolder")).getUpdateShareGroup(query), "name", String.class, "All Users"));
  }

  private String evalValue(Entity query) {
    // The element text is the stored query string that SavedQueryImpl returns for this entity.
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(query, "SavedQuery")).getQuery(query);
  }
}
