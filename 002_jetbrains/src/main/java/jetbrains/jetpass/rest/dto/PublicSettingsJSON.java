/*
 * Carries public settings as a transfer object that JAXB and Jackson can bind. On top of the
 * fields held by SettingsJSON, it adds a motto-hidden flag, a company logo string and a locale. It
 * is built empty for deserialization or copied from any PublicSettings. It renders itself as text
 * by extending the parent's appendFields chain, so the parent's entries always come before its
 * own.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.settings.PublicSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Jackson writes and reads a "type" property named publicSettings. When that property is absent,
 * defaultImpl makes Jackson still build this class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = PublicSettingsJSON.class)
@JsonTypeName("publicSettings")
@XmlRootElement(name = "publicSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class PublicSettingsJSON extends SettingsJSON implements PublicSettings {
  @XmlElement(name = "hubMottoHidden")
  private Boolean hubMottoHidden;
  @XmlElement(name = "companyLogo")
  private String companyLogo;
  @XmlElement(name = "locale")
  private LocaleJSON locale;

  public PublicSettingsJSON() {
  }

  /**
   * super(that) copies the inherited fields first. The locale is wrapped in a new LocaleJSON only
   * when the source has one, so a null locale stays null and appendFields leaves it out.
   */
  public PublicSettingsJSON(@NotNull final PublicSettings that) {
    super(that);
    setHubMottoHidden(that.isHubMottoHidden());
    setCompanyLogo(that.getCompanyLogo());
    if (that.getLocale() != null) {
      setLocale(new LocaleJSON(that.getLocale()));
    }
  }

  @Nullable
  public Boolean isHubMottoHidden() {
    return this.hubMottoHidden;
  }

  @Nullable
  public String getCompanyLogo() {
    return this.companyLogo;
  }

  @Nullable
  public LocaleJSON getLocale() {
    return this.locale;
  }

  @XmlTransient
  public void setHubMottoHidden(@Nullable final Boolean hubMottoHidden) {
    this.hubMottoHidden = hubMottoHidden;
  }

  @XmlTransient
  public void setCompanyLogo(@Nullable final String companyLogo) {
    this.companyLogo = companyLogo;
  }

  @XmlTransient
  public void setLocale(@Nullable final LocaleJSON locale) {
    this.locale = locale;
  }

  /**
   * The parent's fields are written first, and the flag the parent returns decides whether the
   * first field here needs a leading comma. With no parent fields and only companyLogo set, first
   * is still true when companyLogo is written, so it gets no comma, and false is returned.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.hubMottoHidden != null) {
      builder.append(first ? "" : ", ").append("\"hubMottoHidden\": ");
      first = false;
      builder.append(this.hubMottoHidden);
    }
    if (this.companyLogo != null) {
      builder.append(first ? "" : ", ").append("\"companyLogo\": ");
      first = false;
      builder.append(this.companyLogo);
    }
    if (this.locale != null) {
      builder.append(first ? "" : ", ").append("\"locale\": ");
      first = false;
      this.locale.append(builder);
    }
    return first;
  }
}
