/*
 * Holds one changed field of an event, its name and its type, and implements Change. JAXB maps the
 * fields directly, and the setters are kept out of the mapping. The copy constructor takes both
 * values from any Change. append writes the non-null values as a brace-wrapped list.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.event.Change;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "change")
@XmlAccessorType(XmlAccessType.FIELD)
public class ChangeJSON implements Change {
  @XmlElement(name = "fieldName")
  private String fieldName;
  @XmlElement(name = "fieldType")
  private String fieldType;

  public ChangeJSON() {
  }

  /**
   * Copies both values through the setters. Null values stay null and are later left out by
   * append.
   */
  public ChangeJSON(@NotNull final Change that) {
    setFieldName(that.getFieldName());
    setFieldType(that.getFieldType());
  }

  @Nullable
  public String getFieldName() {
    return this.fieldName;
  }

  @Nullable
  public String getFieldType() {
    return this.fieldType;
  }

  @XmlTransient
  public void setFieldName(@Nullable final String fieldName) {
    this.fieldName = fieldName;
  }

  @XmlTransient
  public void setFieldType(@Nullable final String fieldType) {
    this.fieldType = fieldType;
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
   * Example: name login and type string give {"fieldName": login, "fieldType": string}. With only
   * the type set, first is still true, so the output is {"fieldType": string} with no leading
   * comma.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.fieldName != null) {
      builder.append(first ? "" : ", ").append("\"fieldName\": ");
      first = false;
      builder.append(this.fieldName);
    }
    if (this.fieldType != null) {
      builder.append(first ? "" : ", ").append("\"fieldType\": ");
      first = false;
      builder.append(this.fieldType);
    }
    return first;
  }
}
