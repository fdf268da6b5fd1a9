// Stand-in for the sign-in server's client library: bulk import of users and groups
package jetbrains.jetpass.importing.dto.json;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "userGroupBundle")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserGroupBundleJSON {
  @XmlElement(name = "groups")
  private List<UserGroupJSON> groups;

  public UserGroupBundleJSON() {
  }

  @Nullable
  public Iterable<UserGroupJSON> getGroups() {
    return this.groups;
  }

  @XmlTransient
  public void setGroups(@Nullable final Iterable<UserGroupJSON> groups) {
    this.groups = new ArrayList<UserGroupJSON>();
    if (groups != null) {
      for (UserGroupJSON it : groups) {
        this.groups.add(it);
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

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.groups != null) {
      builder.append(first ? "" : ", ").append("\"groups\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.groups.size(); i++) {
        this.groups.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    return first;
  }
}
