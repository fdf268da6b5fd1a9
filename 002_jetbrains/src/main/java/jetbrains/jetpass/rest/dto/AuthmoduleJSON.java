/*
 * Carries an authentication module's id, url, name, ordinal, account count, disabled flag and
 * auto-join groups for JAXB and Jackson serialization. It implements AuthModule so it can be
 * passed where that interface is expected. The copying constructor fills it from any AuthModule
 * but keeps only the ids of the auto-join groups. Getters return stored values as they are, and
 * setters assign, except setAutoJoinGroups, which rebuilds the list. toString and append render
 * the non-null fields as brace-wrapped "key": value text, with the groups as a bracketed list
 * written by each UserGroupJSON's own append.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.authority.module.AuthModule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * On writing, Jackson adds a "type" property holding a logical type name. On reading, it falls
 * back to this class when that property is absent.
 */
@XmlRootElement(name = "authmodule")
@XmlAccessorType(value = XmlAccessType.FIELD)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = AuthmoduleJSON.class)
public class AuthmoduleJSON implements AuthModule {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "ordinal")
  private Integer ordinal;
  @XmlElement(name = "accountsSize")
  private Integer accountsSize;
  @XmlElement(name = "disabled")
  private Boolean disabled;
  @XmlElement(name = "autoJoinGroups")
  private List<UserGroupJSON> autoJoinGroups;
  
  public AuthmoduleJSON() {
  }
  
  /**
   * Copies every value the interface exposes. It does not copy url, whose getter is not an
   * override, so url stays null here. When the source has no groups, setAutoJoinGroups is never
   * called and the field stays null instead of becoming an empty list.
   */
  public AuthmoduleJSON(@NotNull final AuthModule that) {
    this.setId(that.getId());
    this.setName(that.getName());
    this.setOrdinal(that.getOrdinal());
    this.setAccountsSize(that.getAccountsSize());
    this.setDisabled(that.isDisabled());
    if(that.getAutoJoinGroups()!= null) {
      // Each group becomes a new UserGroupJSON holding only its id. Every other group value is
      // left out, so the list carries references, not full copies.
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
  public Integer getOrdinal() {
    return this.ordinal;
  }
  
  @Override
  @Nullable
  public Integer getAccountsSize() {
    return this.accountsSize;
  }
  
  @Override
  @Nullable
  public Boolean isDisabled() {
    return this.disabled;
  }
  
  @Override
  @Nullable
  public Iterable<UserGroupJSON> getAutoJoinGroups() {
    // Returns the stored list itself, not a copy. It is null until groups are set, and changes
    // made through a cast would reach this object.
    return this.autoJoinGroups;
  }
  
  /**
   * XmlTransient keeps JAXB from mapping setters; with field access, binding goes through the
   * annotated fields only.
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
  public void setOrdinal(@Nullable final Integer ordinal) {
    this.ordinal = ordinal;
  }
  
  @XmlTransient
  public void setAccountsSize(@Nullable final Integer accountsSize) {
    this.accountsSize = accountsSize;
  }
  
  @XmlTransient
  public void setDisabled(@Nullable final Boolean disabled) {
    this.disabled = disabled;
  }
  
  @XmlTransient
  public void setAutoJoinGroups(@Nullable final Iterable<UserGroupJSON> autoJoinGroups) {
    // Always replaces the field with a fresh list, so passing null leaves an empty list rather
    // than null. The elements themselves are shared with the argument, not cloned.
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
   * Writes the non-null fields in declaration order with ", " between entries. Values are
   * unquoted, and ordinal, accountsSize and disabled appear in their plain toString form. It
   * returns true only if nothing was written and the incoming flag was true, which lets a subclass
   * continue the separator chain.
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
    if (this.ordinal != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("ordinal");
      builder.append("\": ");
      builder.append(this.ordinal);
    }
    if (this.accountsSize != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("accountsSize");
      builder.append("\": ");
      builder.append(this.accountsSize);
    }
    if (this.disabled != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("disabled");
      builder.append("\": ");
      builder.append(this.disabled);
    }
    // A non-null empty list still prints "autoJoinGroups": []. Only a null field is skipped. Two
    // groups print as [{...}, {...}].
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
      // A separate flag drives the commas between list items, so the outer field flag is not
      // disturbed.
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
