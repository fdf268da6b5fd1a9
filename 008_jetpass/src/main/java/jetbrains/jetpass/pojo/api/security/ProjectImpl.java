/*
 * Mutable project record that adds a key, a description, an icon URL, an archived flag and a list
 * of resources to a named item, each held exactly as set.
 */
package jetbrains.jetpass.pojo.api.security;

import java.util.List;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public class ProjectImpl extends NamedItemImpl implements Project {
  private String myKey;
  private String myDescription;
  private String myIconUrl;
  private Boolean myArchived;
  private List<Resource> myResources;

  @SuppressWarnings({"UnusedDeclaration"})
  public ProjectImpl() {
  }

    /**
     * @param id deprecated
     */
    @SuppressWarnings({"UnusedDeclaration"})
    @Deprecated
    public ProjectImpl(String id, String key, String name) {
        // This deprecated form also assigns the id through the inherited setter.
        super(name);
        setId(id);
        setKey(key);
    }

    public ProjectImpl(String key, String name) {
        super(name);
        setKey(key);
    }

  /**
   * Returns the same value as getArchived: a Boolean that stays null until set, so unboxing it
   * directly can throw.
   */
  public Boolean isArchived() {
    return getArchived();
  }

  public String getKey() {
    return myKey;
  }

  public void setKey(String value) {
    myKey = value;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String value) {
    myDescription = value;
  }

  public String getIconUrl() {
    return myIconUrl;
  }

  public void setIconUrl(String value) {
    myIconUrl = value;
  }

  public Boolean getArchived() {
    return myArchived;
  }

  public void setArchived(Boolean value) {
    myArchived = value;
  }

  @Override
  public List<Resource> getResources() {
    return myResources;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes to it show through getResources.
   */
  public void setResources(List<Resource> value) {
    myResources = value;
  }
}
