/*
 * Wraps an issue-tag entity as a JAXB element for REST replies. The element is named "search",
 * like SavedSearch, but its type is "Tag". The constructor reads the name, the share groups and
 * the untag-on-resolve setting once, and the getters return that snapshot. Group attributes follow
 * the same null rule as SavedSearch: no group means no attribute.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "search"
)
@XmlType(
  name = "Tag"
)
public class Tag {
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
  /**
   * This is a primitive boolean, so it is always written, even when false.
   */
  @XmlAttribute(
    name = "untagOnResolve"
  )
  private boolean untagOnResolve;

  public Tag() {
  }

  /**
   * All four values are read from the store here, so the tag must be readable at this point.
   */
  public Tag(Entity tag) {
    this.name = evalName(tag);
    this.visibleForGroup = evalVisibleForGroup(tag);
    this.updatableByGroup = evalUpdatableByGroup(tag);
    this.untagOnResolve = evalUntagOnResolve(tag);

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

  public boolean getUntagOnResolve() {
    return this.untagOnResolve;
  }

  private String evalName(Entity tag) {
    // "<noname>" is the fallback passed for a tag without a name.
    return PrimitiveAssociationSemantics.get(tag, "name", String.class, "<noname>");
  }

  private String evalVisibleForGroup(Entity tag) {
    // No share group gives null, so the attribute is omitted; otherwise the group name is used,
    // with "All Users" as the fallback.
    return (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getShareGroup(tag), null) ? null : PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getShareGroup(tag), "name", String.class, "All Users"));
  }

  private String evalUpdatableByGroup(Entity tag) {
    // Same rule as the visible-group attribute, applied to the update share group.
    return (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getUpdateShareGroup(tag), null) ? null : PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getUpdateShareGroup(tag), "name", String.class, "All Users"));
  }

  private boolean evalUntagOnResolve(Entity tag) {
    // This is true when WatchFolderImpl.isWatched reports an UNTAG_ON_RESOLVE rule for this tag
    // under the tag's "owner" entity.
    return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).isWatched(AssociationSemantics.getToOne(tag, "owner"), RuleType.UNTAG_ON_RESOLVE, tag);
  }
}
