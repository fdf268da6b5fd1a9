/*
 * Carries an authentication provider's id, url, name, server URL, type name and auto-join groups
 * for JAXB serialization. It implements AuthProvider so it can stand in for that interface. The
 * copying constructor takes its values from any AuthProvider, reducing each auto-join group to an
 * id-only UserGroupJSON. Setters assign directly, except the group setter, which copies into a new
 * list. toString, append and appendFields render the non-null fields as brace-wrapped "key": value
 * text, and each group renders itself into the same builder.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import jetbrains.jetpass.api.authority.AuthProvider;
import jetbrains.jetpass.api.authority.UserGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "authprovider")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class AuthproviderJSON implements AuthProvider {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "serverUrl")
  private String serverUrl;
  @XmlElement(name = "typeName")
  private String typeName;
  @XmlElement(name = "autoJoinGroups")
  private List<UserGroupJSON> autoJoinGroups;
  
  public AuthproviderJSON() {
  }
  
  /**
   * Copies id, name, serverUrl and typeName. It leaves url null because getUrl is not an override
   * of the interface. Groups are set only when the source returns a non-null iterable; otherwise
   * the field remains null.
   */
  public AuthproviderJSON(@NotNull final AuthProvider that) {
    this.setId(that.getId());
    this.setName(that.getName());
    this.setServerUrl(that.getServerUrl());
    this.setTypeName(that.getTypeName());
    if(that.getAutoJoinGroups()!= null) {
      // Builds id-only references. For a source group with id "g1", the result is a UserGroupJSON
      // whose sole set value is "g1".
      List<UserGroupJSON> references = new ArrayList<>();
      for (UserGroup it: that.getAutoJoinGroups()) {
        UserGroupJSON ref = new UserGroupJSON();
        ref.setId(it.getId());
        references.add(ref);
      }
      this.setAutoJoinGroups(references);
    }
  }
  
  @Override
  @Nullable
  public String getId() {
    return this.id;
  }
  
  @Nullable
  public String getUrl() {
    return this.url;
  }
  
  @Override
  @Nullable
  public String getName() {
    return this.name;
  }
  
  @Override
  @Nullable
  public String getServerUrl() {
    return this.serverUrl;
  }
  
  @Override
  @Nullable
  public String getTypeName() {
    return this.typeName;
  }
  
  @Override
  @Nullable
  public Iterable<UserGroupJSON> getAutoJoinGroups() {
    // Hands out the internal list, not a copy.
    return this.autoJoinGroups;
  }
  
  /**
   * XmlTransient stops JAXB from treating setters as properties; the annotated fields carry the
   * binding.
   */
  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }
  
  @XmlTransient
  public void setUrl(@Nullable final String url) {
    this.url = url;
  }
  
  @XmlTransient
  public void setName(@Nullable final String name) {
    this.name = name;
  }
  
  @XmlTransient
  public void setServerUrl(@Nullable final String serverUrl) {
    this.serverUrl = serverUrl;
  }
  
  @XmlTransient
  public void setTypeName(@Nullable final String typeName) {
    this.typeName = typeName;
  }
  
  @XmlTransient
  public void setAutoJoinGroups(@Nullable final Iterable<UserGroupJSON> autoJoinGroups) {
    // A new list is created on every call, so null input gives an empty list. The element objects
    // are shared, not cloned.
    this.autoJoinGroups = new ArrayList<>();
    if (autoJoinGroups != null) {
      for (UserGroupJSON it: autoJoinGroups) {
        this.autoJoinGroups.add(it);
      }
    }
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb);
    return sb.toString();
  }
  
  public StringBuilder append(final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }
  
  /**
   * Writes fields in declaration order, each non-null one as "name": value with ", " before all
   * but the first. Values are inserted without quotes or escaping. It returns whether nothing has
   * been written yet, so a subclass can append further fields with correct separators.
   */
  protected boolean appendFields(final StringBuilder builder, boolean first) {
    if (this.id != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("id");
      builder.append("\": ");
      builder.append(this.id);
    }
    if (this.url != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("url");
      builder.append("\": ");
      builder.append(this.url);
    }
    if (this.name != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("name");
      builder.append("\": ");
      builder.append(this.name);
    }
    if (this.serverUrl != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("serverUrl");
      builder.append("\": ");
      builder.append(this.serverUrl);
    }
    if (this.typeName != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("typeName");
      builder.append("\": ");
      builder.append(this.typeName);
    }
    // An empty but non-null list renders as "autoJoinGroups": []. The inner flag separates list
    // items independently of the outer field flag.
    if (this.autoJoinGroups != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("autoJoinGroups");
      builder.append("\": ");
      builder.append('[');
      boolean firstV = true;
      for (UserGroupJSON v: this.autoJoinGroups) {
        if (firstV) {
          firstV = false;
        } else {
          builder.append(", ");
        }
        v.append(builder);
      }
      builder.append(']');
    }
    return first;
  }
}
