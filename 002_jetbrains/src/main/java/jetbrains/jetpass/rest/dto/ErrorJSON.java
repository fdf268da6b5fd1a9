/*
 * Holds an error body with six optional values. The field and getter names use underscores, and
 * each @XmlElement repeats the same name as its key. Setters are kept out of the JAXB mapping.
 * append writes the non-null values in a fixed order as a brace-wrapped list.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorJSON {
  @XmlElement(name = "error")
  private String error;
  /**
   * The only numeric value; it is a boxed Integer, so null means absent rather than zero.
   */
  @XmlElement(name = "error_code")
  private Integer error_code;
  @XmlElement(name = "error_description")
  private String error_description;
  @XmlElement(name = "error_developer_message")
  private String error_developer_message;
  @XmlElement(name = "error_uri")
  private String error_uri;
  @XmlElement(name = "error_field")
  private String error_field;

  public ErrorJSON() {
  }

  @Nullable
  public String getError() {
    return this.error;
  }

  @Nullable
  public Integer getError_code() {
    return this.error_code;
  }

  @Nullable
  public String getError_description() {
    return this.error_description;
  }

  @Nullable
  public String getError_developer_message() {
    return this.error_developer_message;
  }

  @Nullable
  public String getError_uri() {
    return this.error_uri;
  }

  @Nullable
  public String getError_field() {
    return this.error_field;
  }

  @XmlTransient
  public void setError(@Nullable final String error) {
    this.error = error;
  }

  @XmlTransient
  public void setError_code(@Nullable final Integer error_code) {
    this.error_code = error_code;
  }

  @XmlTransient
  public void setError_description(@Nullable final String error_description) {
    this.error_description = error_description;
  }

  @XmlTransient
  public void setError_developer_message(@Nullable final String error_developer_message) {
    this.error_developer_message = error_developer_message;
  }

  @XmlTransient
  public void setError_uri(@Nullable final String error_uri) {
    this.error_uri = error_uri;
  }

  @XmlTransient
  public void setError_field(@Nullable final String error_field) {
    this.error_field = error_field;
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
   * Order is error, code, description, developer message, uri, field. Example: error invalid_grant
   * and code 400 give {"error": invalid_grant, "error_code": 400}. All null gives {}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.error != null) {
      builder.append(first ? "" : ", ").append("\"error\": ");
      first = false;
      builder.append(this.error);
    }
    if (this.error_code != null) {
      builder.append(first ? "" : ", ").append("\"error_code\": ");
      first = false;
      builder.append(this.error_code);
    }
    if (this.error_description != null) {
      builder.append(first ? "" : ", ").append("\"error_description\": ");
      first = false;
      builder.append(this.error_description);
    }
    if (this.error_developer_message != null) {
      builder.append(first ? "" : ", ").append("\"error_developer_message\": ");
      first = false;
      builder.append(this.error_developer_message);
    }
    if (this.error_uri != null) {
      builder.append(first ? "" : ", ").append("\"error_uri\": ");
      first = false;
      builder.append(this.error_uri);
    }
    if (this.error_field != null) {
      builder.append(first ? "" : ", ").append("\"error_field\": ");
      first = false;
      builder.append(this.error_field);
    }
    return first;
  }
}
