// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.google.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.Externaloauth2moduleJSON;
import org.jetbrains.annotations.NotNull;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = GoogleauthmoduleJSON.class)
@JsonTypeName("googleauthmodule")
@XmlRootElement(name = "googleauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class GoogleauthmoduleJSON extends Externaloauth2moduleJSON implements GoogleAuthModule {

  public GoogleauthmoduleJSON() {
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    return first;
  }
}
