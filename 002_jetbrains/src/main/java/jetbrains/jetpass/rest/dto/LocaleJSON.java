/*
 * Holds a locale's name, language and region as optional strings, in a bindable form that
 * implements Locale. The copy constructor reads all three values through the interface. toString
 * and append render the non-null values as brace-wrapped "key": value pairs through appendFields.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.settings.Locale;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "locale")
@XmlAccessorType(XmlAccessType.FIELD)
public class LocaleJSON implements Locale {
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "language")
  private String language;
  @XmlElement(name = "region")
  private String region;

  public LocaleJSON() {
  }

  /**
   * Copies all three values as they are, nulls included, so a source that gives all nulls produces
   * an object whose text form is {}.
   */
  public LocaleJSON(@NotNull final Locale that) {
    setName(that.getName());
    setLanguage(that.getLanguage());
    setRegion(that.getRegion());
  }

  @Nullable
  public String getName() {
    return this.name;
  }

  @Nullable
  public String getLanguage() {
    return this.language;
  }

  @Nullable
  public String getRegion() {
    return this.region;
  }

  @XmlTransient
  public void setName(@Nullable final String name) {
    this.name = name;
  }

  @XmlTransient
  public void setLanguage(@Nullable final String language) {
    this.language = language;
  }

  @XmlTransient
  public void setRegion(@Nullable final String region) {
    this.region = region;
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
   * The order is fixed as name, language, region. With only language "en" and region "US" set,
   * this writes "language": en, "region": US and returns false.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.name != null) {
      builder.append(first ? "" : ", ").append("\"name\": ");
      first = false;
      builder.append(this.name);
    }
    if (this.language != null) {
      builder.append(first ? "" : ", ").append("\"language\": ");
      first = false;
      builder.append(this.language);
    }
    if (this.region != null) {
      builder.append(first ? "" : ", ").append("\"region\": ");
      first = false;
      builder.append(this.region);
    }
    return first;
  }
}
