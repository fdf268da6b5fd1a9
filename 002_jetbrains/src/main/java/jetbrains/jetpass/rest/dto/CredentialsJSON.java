/*
 * Holds a username and password pair for JAXB mapping, with getters and setters kept out of the
 * mapping. append writes whichever values are non-null, as a brace-wrapped list.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.FIELD)
public class CredentialsJSON {
  @XmlElement(name = "username")
  private String username;
  @XmlElement(name = "password")
  private String password;

  public CredentialsJSON() {
  }

  @Nullable
  public String getUsername() {
    return this.username;
  }

  @Nullable
  public String getPassword() {
    return this.password;
  }

  @XmlTransient
  public void setUsername(@Nullable final String username) {
    this.username = username;
  }

  @XmlTransient
  public void setPassword(@Nullable final String password) {
    this.password = password;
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
   * Username comes before password. Values are appended as they are, without quotes. Example:
   * username u alone gives {"username": u}, and both null gives {}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.username != null) {
      builder.append(first ? "" : ", ").append("\"username\": ");
      first = false;
      builder.append(this.username);
    }
    if (this.password != null) {
      builder.append(first ? "" : ", ").append("\"password\": ");
      first = false;
      builder.append(this.password);
    }
    return first;
  }
}
