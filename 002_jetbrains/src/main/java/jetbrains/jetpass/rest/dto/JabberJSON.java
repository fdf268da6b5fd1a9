/*
 * Contact subtype named "jabber" that adds a jabber address after the inherited verified flag. It
 * implements JabberContact, and its copy constructor copies both values from one. appendFields
 * writes the parent's value first, then jabber.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.authority.profile.JabberContact;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = JabberJSON.class)
@JsonTypeName("jabber")
@XmlRootElement(name = "jabber")
@XmlAccessorType(XmlAccessType.FIELD)
public class JabberJSON extends ContactJSON implements JabberContact {
  @XmlElement(name = "jabber")
  private String jabber;

  public JabberJSON() {
  }

  public JabberJSON(@NotNull final JabberContact that) {
    // The parent constructor copies verified before the jabber value is set.
    super(that);
    setJabber(that.getJabber());
  }

  @Nullable
  public String getJabber() {
    return this.jabber;
  }

  @XmlTransient
  public void setJabber(@Nullable final String jabber) {
    this.jabber = jabber;
  }

  /**
   * Example: verified false and jabber j give {"verified": false, "jabber": j}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.jabber != null) {
      builder.append(first ? "" : ", ").append("\"jabber\": ");
      first = false;
      builder.append(this.jabber);
    }
    return first;
  }
}
