// Stand-in for the sign-in server's client library: bulk import of users and groups
package jetbrains.jetpass.importing.dto.json;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.rest.dto.UserJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "userBundle")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserBundleJSON {
  @XmlElement(name = "users")
  private List<UserJSON> users;

  public UserBundleJSON() {
  }

  @Nullable
  public Iterable<UserJSON> getUsers() {
    return this.users;
  }

  @XmlTransient
  public void setUsers(@Nullable final Iterable<UserJSON> users) {
    this.users = new ArrayList<UserJSON>();
    if (users != null) {
      for (UserJSON it : users) {
        this.users.add(it);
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
    if (this.users != null) {
      builder.append(first ? "" : ", ").append("\"users\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.users.size(); i++) {
        this.users.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    return first;
  }
}
