/*
 * Represents license settings: a license key, a license name and a nested LicenseInfoJSON, added
 * to whatever SettingsJSON holds. The Jackson annotations write the type name "license" into a
 * "type" property, and they fall back to this class when that property is absent on input. Its
 * appendFields extends the parent's, so the text form lists the parent's fields first and this
 * class's fields after them.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.settings.LicenseSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = LicenseJSON.class)
@JsonTypeName("license")
@XmlRootElement(name = "license")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseJSON extends SettingsJSON implements LicenseSettings {
  @XmlElement(name = "licenseKey")
  private String licenseKey;
  @XmlElement(name = "licenseName")
  private String licenseName;
  @XmlElement(name = "licenseInfo")
  private LicenseInfoJSON licenseInfo;

  public LicenseJSON() {
  }

  /**
   * super(that) copies the shared settings fields first. licenseInfo is wrapped in a new
   * LicenseInfoJSON only when the source has one, so a null source value leaves the field null.
   */
  public LicenseJSON(@NotNull final LicenseSettings that) {
    super(that);
    setLicenseKey(that.getLicenseKey());
    setLicenseName(that.getLicenseName());
    if (that.getLicenseInfo() != null) {
      setLicenseInfo(new LicenseInfoJSON(that.getLicenseInfo()));
    }
  }

  @Nullable
  public String getLicenseKey() {
    return this.licenseKey;
  }

  @Nullable
  public String getLicenseName() {
    return this.licenseName;
  }

  @Nullable
  public LicenseInfoJSON getLicenseInfo() {
    return this.licenseInfo;
  }

  @XmlTransient
  public void setLicenseKey(@Nullable final String licenseKey) {
    this.licenseKey = licenseKey;
  }

  @XmlTransient
  public void setLicenseName(@Nullable final String licenseName) {
    this.licenseName = licenseName;
  }

  @XmlTransient
  public void setLicenseInfo(@Nullable final LicenseInfoJSON licenseInfo) {
    this.licenseInfo = licenseInfo;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    // Continuing from the flag the parent returns keeps the separators right. If the parent wrote
    // any field, licenseKey is preceded by ", "; if it wrote none, licenseKey starts the list.
    first = super.appendFields(builder, first);
    if (this.licenseKey != null) {
      builder.append(first ? "" : ", ").append("\"licenseKey\": ");
      first = false;
      builder.append(this.licenseKey);
    }
    if (this.licenseName != null) {
      builder.append(first ? "" : ", ").append("\"licenseName\": ");
      first = false;
      builder.append(this.licenseName);
    }
    if (this.licenseInfo != null) {
      builder.append(first ? "" : ", ").append("\"licenseInfo\": ");
      first = false;
      this.licenseInfo.append(builder);
    }
    return first;
  }
}
