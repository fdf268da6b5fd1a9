// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import jetbrains.jetpass.auth.module.core.rest.client.api.GuestAuthModule;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import org.jetbrains.annotations.NotNull;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = GuestauthmoduleJSON.class)
@JsonTypeName("guestauthmodule")
@XmlRootElement(name = "guestauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class GuestauthmoduleJSON extends AuthmoduleJSON implements GuestAuthModule {

  public GuestauthmoduleJSON() {
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    return first;
  }
}
