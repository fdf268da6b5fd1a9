/*
 * Represents a space with its id, url, key, name, archive flag, description, icon URL and a list
 * of resources, bound to XML through its fields. Building from a Space copies the scalar values
 * and replaces each resource with a ResourceJSON that holds only its id. setResources always
 * stores a new ArrayList, so later changes to the iterable passed in do not reach this object.
 * toString, append and appendFields then render the fields in declaration order, with the
 * resources in their stored order.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Space;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "space")
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceJSON implements Space {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "key")
  private String key;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "archived")
  private Boolean archived;
  @XmlElement(name = "description")
  private String description;
  @XmlElement(name = "iconUrl")
  private String iconUrl;
  /**
   * Kept as a List rather than an Iterable so appendFields can reach elements by index; it stays
   * null until setResources is called.
   */
  @XmlElement(name = "resources")
  private List<ResourceJSON> resources;

  public SpaceJSON() {
  }

  /**
   * Scalars are copied through the setters; linked resources are reduced to references, so nothing
   * beyond each resource's id is copied.
   */
  public SpaceJSON(@NotNull final Space that) {
    setId(that.getId());
    setKey(that.getKey());
    setName(that.getName());
    setArchived(that.isArchived());
    setDescription(that.getDescription());
    setIconUrl(that.getIconUrl());
    // When the source returns null the field stays null and the text form leaves out the resources
    // key; an empty source iterable gives an empty list, printed as "resources": [].
    if (that.getResources() != null) {
      final List<ResourceJSON> values = new ArrayList<ResourceJSON>();
      for (Resource it : that.getResources()) {
        final ResourceJSON reference = new ResourceJSON();
        reference.setId(it.getId());
        values.add(reference);
      }
      setResources(values);
    }
  }

  @Nullable
  public String getId() {
    return this.id;
  }

  @Nullable
  public String getUrl() {
    return this.url;
  }

  @Nullable
  public String getKey() {
    return this.key;
  }

  @Nullable
  public String getName() {
    return this.name;
  }

  @Nullable
  public Boolean isArchived() {
    return this.archived;
  }

  @Nullable
  public String getDescription() {
    return this.description;
  }

  @Nullable
  public String getIconUrl() {
    return this.iconUrl;
  }

  /**
   * Returns the internal list itself, typed as Iterable.
   */
  @Nullable
  public Iterable<ResourceJSON> getResources() {
    return this.resources;
  }

  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }

  @XmlTransient
  public void setUrl(@Nullable final String url) {
    this.url = url;
  }

  @XmlTransient
  public void setKey(@Nullable final String key) {
    this.key = key;
  }

  @XmlTransient
  public void setName(@Nullable final String name) {
    this.name = name;
  }

  @XmlTransient
  public void setArchived(@Nullable final Boolean archived) {
    this.archived = archived;
  }

  @XmlTransient
  public void setDescription(@Nullable final String description) {
    this.description = description;
  }

  @XmlTransient
  public void setIconUrl(@Nullable final String iconUrl) {
    this.iconUrl = iconUrl;
  }

  /**
   * A null argument stores an empty list instead of null, so once this setter has run appendFields
   * always prints the resources key. The list is new, but the ResourceJSON elements are the same
   * objects that were passed in.
   */
  @XmlTransient
  public void setResources(@Nullable final Iterable<ResourceJSON> resources) {
    this.resources = new ArrayList<ResourceJSON>();
    if (resources != null) {
      for (ResourceJSON it : resources) {
        this.resources.add(it);
      }
    }
  }

  @Override
  public String toString() {
    return append(new StringBuilder()).toString();
  }

  @NotNull
  public StringBuilder append(@NotNull final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }

  /**
   * Follows the same scheme as the other DTOs: each non-null field is written as "name": value,
   * with ", " before all but the first written, and the return value tells an override whether
   * anything was written.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.id != null) {
      builder.append(first ? "" : ", ").append("\"id\": ");
      first = false;
      builder.append(this.id);
    }
    if (this.url != null) {
      builder.append(first ? "" : ", ").append("\"url\": ");
      first = false;
      builder.append(this.url);
    }
    if (this.key != null) {
      builder.append(first ? "" : ", ").append("\"key\": ");
      first = false;
      builder.append(this.key);
    }
    if (this.name != null) {
      builder.append(first ? "" : ", ").append("\"name\": ");
      first = false;
      builder.append(this.name);
    }
    if (this.archived != null) {
      builder.append(first ? "" : ", ").append("\"archived\": ");
      first = false;
      builder.append(this.archived);
    }
    if (this.description != null) {
      builder.append(first ? "" : ", ").append("\"description\": ");
      first = false;
      builder.append(this.description);
    }
    if (this.iconUrl != null) {
      builder.append(first ? "" : ", ").append("\"iconUrl\": ");
      first = false;
      builder.append(this.iconUrl);
    }
    if (this.resources != null) {
      builder.append(first ? "" : ", ").append("\"resources\": ");
      first = false;
      builder.append('[');
      // Index 0 gets no separator and every later element gets ", ", then each element renders
      // itself in its own braces. Example: two resources print as [ first, second ] with exactly
      // one comma between the two brace-wrapped forms.
      for (int i = 0; i < this.resources.size(); i++) {
        this.resources.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    return first;
  }
}
