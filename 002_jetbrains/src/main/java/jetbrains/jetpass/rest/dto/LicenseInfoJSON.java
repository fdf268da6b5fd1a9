/*
 * Wraps license details in a bindable form that implements LicenseSettings.LicenseInfo: a user
 * count, an expiration date, a free-update end date and three flags. The copy constructor reads
 * every value through the interface getters, so the copy matches the source field for field, nulls
 * included. Every field uses a boxed type, so an absent value stays null instead of becoming 0 or
 * false. appendFields skips the null fields when toString or append builds the brace-wrapped text.
 */
package jetbrains.jetpass.rest.dto;

import java.util.Calendar;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.settings.LicenseSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "licenseInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseInfoJSON implements LicenseSettings.LicenseInfo {
  @XmlElement(name = "userCount")
  private Integer userCount;
  @XmlElement(name = "expirationDate")
  private Calendar expirationDate;
  @XmlElement(name = "freeUpdateEnd")
  private Calendar freeUpdateEnd;
  @XmlElement(name = "hosted")
  private Boolean hosted;
  @XmlElement(name = "changeYouTrackLogoForbidden")
  private Boolean changeYouTrackLogoForbidden;
  @XmlElement(name = "guestBanForbidden")
  private Boolean guestBanForbidden;

  /**
   * Leaves every field null; binding frameworks call this constructor and then fill in the fields.
   */
  public LicenseInfoJSON() {
  }

  /**
   * Stores the Calendar objects exactly as the source getters return them; they are not cloned
   * here.
   */
  public LicenseInfoJSON(@NotNull final LicenseSettings.LicenseInfo that) {
    setUserCount(that.getUserCount());
    setExpirationDate(that.getExpirationDate());
    setFreeUpdateEnd(that.getFreeUpdateEnd());
    setHosted(that.isHosted());
    setChangeYouTrackLogoForbidden(that.isChangeYouTrackLogoForbidden());
    setGuestBanForbidden(that.isGuestBanForbidden());
  }

  @Nullable
  public Integer getUserCount() {
    return this.userCount;
  }

  @Nullable
  public Calendar getExpirationDate() {
    return this.expirationDate;
  }

  @Nullable
  public Calendar getFreeUpdateEnd() {
    return this.freeUpdateEnd;
  }

  /**
   * The is-getters return boxed values, so callers must check for null before unboxing.
   * Auto-unboxing a missing flag throws NullPointerException.
   */
  @Nullable
  public Boolean isHosted() {
    return this.hosted;
  }

  @Nullable
  public Boolean isChangeYouTrackLogoForbidden() {
    return this.changeYouTrackLogoForbidden;
  }

  @Nullable
  public Boolean isGuestBanForbidden() {
    return this.guestBanForbidden;
  }

  @XmlTransient
  public void setUserCount(@Nullable final Integer userCount) {
    this.userCount = userCount;
  }

  @XmlTransient
  public void setExpirationDate(@Nullable final Calendar expirationDate) {
    this.expirationDate = expirationDate;
  }

  @XmlTransient
  public void setFreeUpdateEnd(@Nullable final Calendar freeUpdateEnd) {
    this.freeUpdateEnd = freeUpdateEnd;
  }

  @XmlTransient
  public void setHosted(@Nullable final Boolean hosted) {
    this.hosted = hosted;
  }

  @XmlTransient
  public void setChangeYouTrackLogoForbidden(@Nullable final Boolean changeYouTrackLogoForbidden) {
    this.changeYouTrackLogoForbidden = changeYouTrackLogoForbidden;
  }

  @XmlTransient
  public void setGuestBanForbidden(@Nullable final Boolean guestBanForbidden) {
    this.guestBanForbidden = guestBanForbidden;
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
   * Integer and Boolean values print in their toString form: userCount 25 and hosted true give
   * "userCount": 25, "hosted": true. The two Calendar fields go through Calendar.toString, which
   * prints the calendar's full internal field dump rather than a formatted date.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.userCount != null) {
      builder.append(first ? "" : ", ").append("\"userCount\": ");
      first = false;
      builder.append(this.userCount);
    }
    if (this.expirationDate != null) {
      builder.append(first ? "" : ", ").append("\"expirationDate\": ");
      first = false;
      builder.append(this.expirationDate);
    }
    if (this.freeUpdateEnd != null) {
      builder.append(first ? "" : ", ").append("\"freeUpdateEnd\": ");
      first = false;
      builder.append(this.freeUpdateEnd);
    }
    if (this.hosted != null) {
      builder.append(first ? "" : ", ").append("\"hosted\": ");
      first = false;
      builder.append(this.hosted);
    }
    if (this.changeYouTrackLogoForbidden != null) {
      builder.append(first ? "" : ", ").append("\"changeYouTrackLogoForbidden\": ");
      first = false;
      builder.append(this.changeYouTrackLogoForbidden);
    }
    if (this.guestBanForbidden != null) {
      builder.append(first ? "" : ", ").append("\"guestBanForbidden\": ");
      first = false;
      builder.append(this.guestBanForbidden);
    }
    return first;
  }
}
