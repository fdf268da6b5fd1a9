/*
 * Groups a user profile's avatar, email and jabber entries, each as its own nested object, in a
 * bindable form that implements Profile. The copy constructor wraps each part that is present in
 * its matching JSON class. The text form hands each nested part to that part's own append method.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.authority.Profile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "profile")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProfileJSON implements Profile {
  @XmlElement(name = "avatar")
  private AvatarJSON avatar;
  @XmlElement(name = "email")
  private EmailJSON email;
  @XmlElement(name = "jabber")
  private JabberJSON jabber;

  public ProfileJSON() {
  }

  /**
   * Converts each part in full through its own copy constructor, unlike the id-only references the
   * other classes here build. A missing part leaves its field null, and a profile with none of the
   * three prints as {}.
   */
  public ProfileJSON(@NotNull final Profile that) {
    if (that.getAvatar() != null) {
      setAvatar(new AvatarJSON(that.getAvatar()));
    }
    if (that.getEmail() != null) {
      setEmail(new EmailJSON(that.getEmail()));
    }
    if (that.getJabber() != null) {
      setJabber(new JabberJSON(that.getJabber()));
    }
  }

  @Nullable
  public AvatarJSON getAvatar() {
    return this.avatar;
  }

  @Nullable
  public EmailJSON getEmail() {
    return this.email;
  }

  @Nullable
  public JabberJSON getJabber() {
    return this.jabber;
  }

  @XmlTransient
  public void setAvatar(@Nullable final AvatarJSON avatar) {
    this.avatar = avatar;
  }

  @XmlTransient
  public void setEmail(@Nullable final EmailJSON email) {
    this.email = email;
  }

  @XmlTransient
  public void setJabber(@Nullable final JabberJSON jabber) {
    this.jabber = jabber;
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
   * The order is fixed as avatar, email, jabber. With only email set, this writes "email":
   * followed by that object's brace-wrapped output, and returns false.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.avatar != null) {
      builder.append(first ? "" : ", ").append("\"avatar\": ");
      first = false;
      this.avatar.append(builder);
    }
    if (this.email != null) {
      builder.append(first ? "" : ", ").append("\"email\": ");
      first = false;
      this.email.append(builder);
    }
    if (this.jabber != null) {
      builder.append(first ? "" : ", ").append("\"jabber\": ");
      first = false;
      this.jabber.append(builder);
    }
    return first;
  }
}
