/*
 * JAXB-bound carrier of a single VCS user name, filled from any VCSUserName by the copying
 * constructor. It renders itself in the same way as UserJSON: a null name is omitted, so the
 * object prints as {}, and a name joe prints as {"name": joe}.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.authority.VCSUserName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "vcsUserName")
@XmlAccessorType(XmlAccessType.FIELD)
public class VcsUserNameJSON implements VCSUserName {
  @XmlElement(name = "name")
  private String name;

  public VcsUserNameJSON() {
  }

  public VcsUserNameJSON(@NotNull final VCSUserName that) {
    setName(that.getName());
  }

  @Nullable
  public String getName() {
    return this.name;
  }

  @XmlTransient
  public void setName(@Nullable final String name) {
    this.name = name;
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
   * Returns true when the name was null and nothing was written. A caller that appends more fields
   * then knows whether its first one needs a separator.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.name != null) {
      builder.append(first ? "" : ", ").append("\"name\": ");
      first = false;
      builder.append(this.name);
    }
    return first;
  }
}
