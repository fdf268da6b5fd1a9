/*
 * Holds a summary of access-view children: a total, the first child's text and its source. JAXB
 * maps the fields directly, so the setters are marked @XmlTransient. append wraps appendFields in
 * braces. appendFields writes only non-null values and returns whether nothing was written, which
 * lets a subclass continue the same list.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "accessViewDataChildren")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessViewDataChildrenJSON {
  /**
   * FIELD access makes JAXB read and write these fields without going through the getters and
   * setters.
   */
  @XmlElement(name = "total")
  private Integer total;
  @XmlElement(name = "firstText")
  private String firstText;
  @XmlElement(name = "firstSource")
  private AccessViewDataSourceJSON firstSource;

  public AccessViewDataChildrenJSON() {
  }

  @Nullable
  public Integer getTotal() {
    return this.total;
  }

  @Nullable
  public String getFirstText() {
    return this.firstText;
  }

  @Nullable
  public AccessViewDataSourceJSON getFirstSource() {
    return this.firstSource;
  }

  @XmlTransient
  public void setTotal(@Nullable final Integer total) {
    this.total = total;
  }

  @XmlTransient
  public void setFirstText(@Nullable final String firstText) {
    this.firstText = firstText;
  }

  @XmlTransient
  public void setFirstSource(@Nullable final AccessViewDataSourceJSON firstSource) {
    this.firstSource = firstSource;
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
   * While first is true no field has been written, so the next field needs no leading ", ".
   * Example: total 3 and firstText abc give {"total": 3, "firstText": abc}. All null gives {}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.total != null) {
      builder.append(first ? "" : ", ").append("\"total\": ");
      first = false;
      builder.append(this.total);
    }
    if (this.firstText != null) {
      builder.append(first ? "" : ", ").append("\"firstText\": ");
      first = false;
      builder.append(this.firstText);
    }
    if (this.firstSource != null) {
      builder.append(first ? "" : ", ").append("\"firstSource\": ");
      first = false;
      // The nested source writes its own braces, so it shows up as a nested object.
      this.firstSource.append(builder);
    }
    return first;
  }
}
