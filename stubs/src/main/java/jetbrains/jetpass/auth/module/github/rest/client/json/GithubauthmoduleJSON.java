// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.github.rest.client.json;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.Externaloauth2moduleJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "githubauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class GithubauthmoduleJSON extends Externaloauth2moduleJSON implements GithubAuthModule {

  public GithubauthmoduleJSON() {
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    return first;
  }
}
