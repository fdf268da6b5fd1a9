/*
 * Transfers a Resource with id, url, key, name, homeUrl, type and a linked service, bound by JAXB
 * through its fields. The copy constructor takes plain values from another Resource and reduces
 * the service to a reference carrying only its id. append writes the fields and nests the service
 * through ServiceJSON's own append.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.security.Resource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "resource")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceJSON implements Resource {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "key")
  private String key;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "homeUrl")
  private String homeUrl;
  @XmlElement(name = "type")
  private String type;
  /**
   * Holds either a full ServiceJSON or, when built by the copy constructor, one with only its id
   * set.
   */
  @XmlElement(name = "service")
  private ServiceJSON service;

  public ResourceJSON() {
  }

  /**
   * Copies id, key, name, homeUrl and type from the source. url is not read here and stays null
   * unless setUrl is called.
   */
  public ResourceJSON(@NotNull final Resource that) {
    setId(that.getId());
    setKey(that.getKey());
    setName(that.getName());
    setHomeUrl(that.getHomeUrl());
    setType(that.getType());
    // The service is copied as an id-only ServiceJSON. A full copy through ServiceJSON's
    // constructor would also pull in its roles, project roles, APIs and other lists. With no
    // service on the source, the field stays null and is omitted from the text.
    if (that.getService() != null) {
      final ServiceJSON reference = new ServiceJSON();
      reference.setId(that.getService().getId());
      setService(reference);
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
  public String getHomeUrl() {
    return this.homeUrl;
  }

  @Nullable
  public String getType() {
    return this.type;
  }

  @Nullable
  public ServiceJSON getService() {
    return this.service;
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
  public void setHomeUrl(@Nullable final String homeUrl) {
    this.homeUrl = homeUrl;
  }

  @XmlTransient
  public void setType(@Nullable final String type) {
    this.type = type;
  }

  @XmlTransient
  public void setService(@Nullable final ServiceJSON service) {
    this.service = service;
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
   * Fields are written in declaration order and nulls are skipped. The nested service writes its
   * own braces, so id r1 with a service of id s1 renders as {"id": r1, "service": {"id": s1}}.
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
    if (this.homeUrl != null) {
      builder.append(first ? "" : ", ").append("\"homeUrl\": ");
      first = false;
      builder.append(this.homeUrl);
    }
    if (this.type != null) {
      builder.append(first ? "" : ", ").append("\"type\": ");
      first = false;
      builder.append(this.type);
    }
    if (this.service != null) {
      builder.append(first ? "" : ", ").append("\"service\": ");
      first = false;
      // ServiceJSON.append writes into the builder it is given, so its return value needs no
      // further appending.
      this.service.append(builder);
    }
    return first;
  }
}
