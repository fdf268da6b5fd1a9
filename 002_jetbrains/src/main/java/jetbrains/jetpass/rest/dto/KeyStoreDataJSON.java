/*
 * Holds a key store payload as two optional strings, bytes and password, bound for XML/JSON
 * through its fields, with plain getters and setters for code. toString and append build a
 * brace-wrapped text that holds only the non-null fields, separated by ", ".
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "keyStoreData")
@XmlAccessorType(XmlAccessType.FIELD)
public class KeyStoreDataJSON {
  @XmlElement(name = "bytes")
  private String bytes;
  @XmlElement(name = "password")
  private String password;

  public KeyStoreDataJSON() {
  }

  @Nullable
  public String getBytes() {
    return this.bytes;
  }

  @Nullable
  public String getPassword() {
    return this.password;
  }

  @XmlTransient
  public void setBytes(@Nullable final String bytes) {
    this.bytes = bytes;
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
   * Writes each non-null field as "name": value, with the value unquoted. The first flag is true
   * while nothing has been written yet, which keeps a leading comma out. With only password "p"
   * set, this writes "password": p and returns false.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.bytes != null) {
      builder.append(first ? "" : ", ").append("\"bytes\": ");
      first = false;
      builder.append(this.bytes);
    }
    if (this.password != null) {
      builder.append(first ? "" : ", ").append("\"password\": ");
      first = false;
      builder.append(this.password);
    }
    return first;
  }
}
