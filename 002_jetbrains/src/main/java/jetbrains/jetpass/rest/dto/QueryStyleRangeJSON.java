/*
 * Describes one styled span of a query, with optional start and length integers plus style and
 * title strings, bound by JAXB through its fields. It only stores values. Its append method writes
 * a brace-wrapped list of the set fields into a shared builder, which is how QueryAssistJSON
 * embeds it in its styleRanges array.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "queryStyleRange")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryStyleRangeJSON {
  /**
   * Boxed Integer so an unset value stays null and is omitted from the text output, while zero is
   * still written.
   */
  @XmlElement(name = "start")
  private Integer start;
  @XmlElement(name = "length")
  private Integer length;
  @XmlElement(name = "style")
  private String style;
  @XmlElement(name = "title")
  private String title;

  public QueryStyleRangeJSON() {
  }

  @Nullable
  public Integer getStart() {
    return this.start;
  }

  @Nullable
  public Integer getLength() {
    return this.length;
  }

  @Nullable
  public String getStyle() {
    return this.style;
  }

  @Nullable
  public String getTitle() {
    return this.title;
  }

  @XmlTransient
  public void setStart(@Nullable final Integer start) {
    this.start = start;
  }

  @XmlTransient
  public void setLength(@Nullable final Integer length) {
    this.length = length;
  }

  @XmlTransient
  public void setStyle(@Nullable final String style) {
    this.style = style;
  }

  @XmlTransient
  public void setTitle(@Nullable final String title) {
    this.title = title;
  }

  @Override
  public String toString() {
    return append(new StringBuilder()).toString();
  }

  /**
   * Returns the same builder it was given; an instance with no fields set writes {}.
   */
  @NotNull
  public StringBuilder append(@NotNull final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }

  /**
   * Fields are written in a fixed order, start, length, style, title, and nulls are skipped. With
   * start 4 and length 2 set, the output is {"start": 4, "length": 2}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.start != null) {
      builder.append(first ? "" : ", ").append("\"start\": ");
      first = false;
      builder.append(this.start);
    }
    if (this.length != null) {
      builder.append(first ? "" : ", ").append("\"length\": ");
      first = false;
      builder.append(this.length);
    }
    if (this.style != null) {
      builder.append(first ? "" : ", ").append("\"style\": ");
      first = false;
      builder.append(this.style);
    }
    if (this.title != null) {
      builder.append(first ? "" : ", ").append("\"title\": ");
      first = false;
      builder.append(this.title);
    }
    return first;
  }
}
