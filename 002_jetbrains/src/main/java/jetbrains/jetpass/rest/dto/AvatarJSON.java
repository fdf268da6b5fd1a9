/*
 * Base avatar with a url and a pictureUrl, mapped for both JAXB and Jackson. Jackson reads the
 * "type" property to choose among the listed subclasses, and a missing type falls back to
 * AvatarJSON itself. The copy constructor fills it from any Avatar. appendFields writes the base
 * values, and subclasses call it before adding their own.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.authority.profile.Avatar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = AvatarJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(DefaultavatarJSON.class), @JsonSubTypes.Type(UrlavatarJSON.class), @JsonSubTypes.Type(GravatarJSON.class)})
@JsonTypeName("avatar")
@XmlRootElement(name = "avatar")
@XmlAccessorType(XmlAccessType.FIELD)
public class AvatarJSON implements Avatar {
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "pictureUrl")
  private String pictureUrl;

  public AvatarJSON() {
  }

  // Copies both values through the setters; that must not be null.
  public AvatarJSON(@NotNull final Avatar that) {
    setUrl(that.getUrl());
    setPictureUrl(that.getPictureUrl());
  }

  @Nullable
  public String getUrl() {
    return this.url;
  }

  @Nullable
  public String getPictureUrl() {
    return this.pictureUrl;
  }

  @XmlTransient
  public void setUrl(@Nullable final String url) {
    this.url = url;
  }

  @XmlTransient
  public void setPictureUrl(@Nullable final String pictureUrl) {
    this.pictureUrl = pictureUrl;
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

  // Subclasses call this first and pass on the returned flag. Example: only url u gives {"url":
  // u}. A GravatarJSON with url u and email e gives {"url": u, "email": e}.
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.url != null) {
      builder.append(first ? "" : ", ").append("\"url\": ");
      first = false;
      builder.append(this.url);
    }
    if (this.pictureUrl != null) {
      builder.append(first ? "" : ", ").append("\"pictureUrl\": ");
      first = false;
      builder.append(this.pictureUrl);
    }
    return first;
  }
}
