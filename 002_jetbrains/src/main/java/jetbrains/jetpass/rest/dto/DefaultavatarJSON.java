/*
 * Avatar subtype named "defaultavatar" for Jackson and JAXB. It implements DefaultAvatar and adds
 * no values beyond url and pictureUrl.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import jetbrains.jetpass.api.authority.profile.DefaultAvatar;
import org.jetbrains.annotations.NotNull;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = DefaultavatarJSON.class)
@JsonTypeName("defaultavatar")
@XmlRootElement(name = "defaultavatar")
@XmlAccessorType(XmlAccessType.FIELD)
public class DefaultavatarJSON extends AvatarJSON implements DefaultAvatar {

  public DefaultavatarJSON() {
  }

  /**
   * Only delegates, so the output matches AvatarJSON's. For example, only pictureUrl p gives
   * {"pictureUrl": p}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    return first;
  }
}
