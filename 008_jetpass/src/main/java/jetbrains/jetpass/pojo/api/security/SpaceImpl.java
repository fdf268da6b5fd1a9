/*
 * Deprecated named bean for a space: its key, description, icon URL, archived flag and the list of
 * resources it holds.
 */
package jetbrains.jetpass.pojo.api.security;

import java.util.List;

import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

@Deprecated
public class SpaceImpl extends NamedItemImpl implements Space {
  private String myKey;
  private String myDescription;
  private String myIconUrl;
  /**
   * Boxed, so isArchived returns null for a space whose flag was never set; callers that unbox it
   * must handle that case.
   */
  private Boolean myArchived;
  /**
   * setResources stores the list it is given rather than a copy, and the field starts null.
   */
  private List<Resource> myResources;

  public SpaceImpl() {
  }

  public Boolean isArchived() {
    return myArchived;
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

  public void setArchived(Boolean value) {
    myArchived = value;
  }

  public List<Resource> getResources() {
    return myResources;
  }

  public void setResources(List<Resource> value) {
    myResources = value;
  }
}
