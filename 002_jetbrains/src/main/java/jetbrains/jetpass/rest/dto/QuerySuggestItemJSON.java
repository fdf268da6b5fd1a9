/*
 * Holds one suggestion entry for QueryAssistJSON. It has prefix, option and suffix strings, a
 * description, four integer positions for matching and completion, its own caret, a group and an
 * icon. All eleven fields are optional and bound by JAXB directly; the setters are marked
 * XmlTransient so binding goes through the fields only. append writes the entry into a builder
 * shared with the enclosing QueryAssistJSON.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "querySuggestItem")
@XmlAccessorType(XmlAccessType.FIELD)
public class QuerySuggestItemJSON {
  @XmlElement(name = "prefix")
  private String prefix;
  @XmlElement(name = "option")
  private String option;
  @XmlElement(name = "suffix")
  private String suffix;
  @XmlElement(name = "description")
  private String description;
  /**
   * Boxed Integer positions let an unset value be told apart from zero: zero is written, null is
   * skipped.
   */
  @XmlElement(name = "matchingStart")
  private Integer matchingStart;
  @XmlElement(name = "matchingEnd")
  private Integer matchingEnd;
  /**
   * A separate field from the caret held by QueryAssistJSON; each object writes only its own.
   */
  @XmlElement(name = "caret")
  private Integer caret;
  @XmlElement(name = "completionStart")
  private Integer completionStart;
  @XmlElement(name = "completionEnd")
  private Integer completionEnd;
  @XmlElement(name = "group")
  private String group;
  @XmlElement(name = "icon")
  private String icon;

  /**
   * JAXB needs a no-argument constructor to create the object before filling its fields; every
   * field starts null.
   */
  public QuerySuggestItemJSON() {
  }

  @Nullable
  public String getPrefix() {
    return this.prefix;
  }

  @Nullable
  public String getOption() {
    return this.option;
  }

  @Nullable
  public String getSuffix() {
    return this.suffix;
  }

  @Nullable
  public String getDescription() {
    return this.description;
  }

  @Nullable
  public Integer getMatchingStart() {
    return this.matchingStart;
  }

  @Nullable
  public Integer getMatchingEnd() {
    return this.matchingEnd;
  }

  @Nullable
  public Integer getCaret() {
    return this.caret;
  }

  @Nullable
  public Integer getCompletionStart() {
    return this.completionStart;
  }

  @Nullable
  public Integer getCompletionEnd() {
    return this.completionEnd;
  }

  @Nullable
  public String getGroup() {
    return this.group;
  }

  @Nullable
  public String getIcon() {
    return this.icon;
  }

  @XmlTransient
  public void setPrefix(@Nullable final String prefix) {
    this.prefix = prefix;
  }

  @XmlTransient
  public void setOption(@Nullable final String option) {
    this.option = option;
  }

  @XmlTransient
  public void setSuffix(@Nullable final String suffix) {
    this.suffix = suffix;
  }

  @XmlTransient
  public void setDescription(@Nullable final String description) {
    this.description = description;
  }

  @XmlTransient
  public void setMatchingStart(@Nullable final Integer matchingStart) {
    this.matchingStart = matchingStart;
  }

  @XmlTransient
  public void setMatchingEnd(@Nullable final Integer matchingEnd) {
    this.matchingEnd = matchingEnd;
  }

  @XmlTransient
  public void setCaret(@Nullable final Integer caret) {
    this.caret = caret;
  }

  @XmlTransient
  public void setCompletionStart(@Nullable final Integer completionStart) {
    this.completionStart = completionStart;
  }

  @XmlTransient
  public void setCompletionEnd(@Nullable final Integer completionEnd) {
    this.completionEnd = completionEnd;
  }

  @XmlTransient
  public void setGroup(@Nullable final String group) {
    this.group = group;
  }

  @XmlTransient
  public void setIcon(@Nullable final String icon) {
    this.icon = icon;
  }

  /**
   * Builds a fresh StringBuilder on each call, so the text reflects the field values at the time
   * of the call.
   */
  @Override
  public String toString() {
    return append(new StringBuilder()).toString();
  }

  /**
   * Appends into the caller's builder instead of creating one, so an enclosing list can write
   * several items into a single buffer. It returns that same builder.
   */
  @NotNull
  public StringBuilder append(@NotNull final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }

  /**
   * Output order matches field declaration order, prefix first and icon last. first starts true
   * from append and turns false after the first non-null field. With only matchingStart 0 and
   * completionEnd 5 set, the result is {"matchingStart": 0, "completionEnd": 5}. Returning the
   * flag lets an overriding method add further fields with correct commas.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.prefix != null) {
      builder.append(first ? "" : ", ").append("\"prefix\": ");
      first = false;
      builder.append(this.prefix);
    }
    if (this.option != null) {
      builder.append(first ? "" : ", ").append("\"option\": ");
      first = false;
      builder.append(this.option);
    }
    if (this.suffix != null) {
      builder.append(first ? "" : ", ").append("\"suffix\": ");
      first = false;
      builder.append(this.suffix);
    }
    if (this.description != null) {
      builder.append(first ? "" : ", ").append("\"description\": ");
      first = false;
      builder.append(this.description);
    }
    if (this.matchingStart != null) {
      builder.append(first ? "" : ", ").append("\"matchingStart\": ");
      first = false;
      builder.append(this.matchingStart);
    }
    if (this.matchingEnd != null) {
      builder.append(first ? "" : ", ").append("\"matchingEnd\": ");
      first = false;
      builder.append(this.matchingEnd);
    }
    if (this.caret != null) {
      builder.append(first ? "" : ", ").append("\"caret\": ");
      first = false;
      builder.append(this.caret);
    }
    if (this.completionStart != null) {
      builder.append(first ? "" : ", ").append("\"completionStart\": ");
      first = false;
      builder.append(this.completionStart);
    }
    if (this.completionEnd != null) {
      builder.append(first ? "" : ", ").append("\"completionEnd\": ");
      first = false;
      builder.append(this.completionEnd);
    }
    if (this.group != null) {
      builder.append(first ? "" : ", ").append("\"group\": ");
      first = false;
      builder.append(this.group);
    }
    if (this.icon != null) {
      builder.append(first ? "" : ", ").append("\"icon\": ");
      first = false;
      builder.append(this.icon);
    }
    return first;
  }
}
