/*
 * Holds descriptive values (type, version, serial number, issuer and subject names, validity start
 * and end, algorithm) for JAXB and Jackson binding. It serves as the base of CertificateInfoJSON,
 * which reuses these fields and this rendering. Every field is optional, getters return stored
 * values, and setters assign. toString goes through append, which wraps appendFields' "key": value
 * list in braces; subclasses can extend that list through the returned flag.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * Jackson writes a "type" property with the logical type name, and on reading it falls back to
 * this class when that property is missing.
 */
@XmlRootElement(name = "baseInfo")
@XmlAccessorType(value = XmlAccessType.FIELD)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = BaseInfoJSON.class)
public class BaseInfoJSON {
  @XmlElement(name = "type")
  private String type;
  @XmlElement(name = "version")
  private Integer version;
  @XmlElement(name = "serialNumber")
  private String serialNumber;
  @XmlElement(name = "issuedBy")
  private String issuedBy;
  @XmlElement(name = "issuedTo")
  private String issuedTo;
  /**
   * JAXB maps Calendar to an XML dateTime value. The object is stored by reference, so later
   * changes to the caller's Calendar show through here.
   */
  @XmlElement(name = "validFrom")
  private Calendar validFrom;
  @XmlElement(name = "validTo")
  private Calendar validTo;
  @XmlElement(name = "algorithm")
  private String algorithm;
  
  @Nullable
  public String getType() {
    return this.type;
  }
  
  @Nullable
  public Integer getVersion() {
    return this.version;
  }
  
  @Nullable
  public String getSerialNumber() {
    return this.serialNumber;
  }
  
  @Nullable
  public String getIssuedBy() {
    return this.issuedBy;
  }
  
  @Nullable
  public String getIssuedTo() {
    return this.issuedTo;
  }
  
  @Nullable
  public Calendar getValidFrom() {
    return this.validFrom;
  }
  
  @Nullable
  public Calendar getValidTo() {
    return this.validTo;
  }
  
  @Nullable
  public String getAlgorithm() {
    return this.algorithm;
  }
  
  /**
   * XmlTransient keeps JAXB from mapping setters; only the annotated fields are bound.
   */
  @XmlTransient
  public void setType(@Nullable final String type) {
    this.type = type;
  }
  
  @XmlTransient
  public void setVersion(@Nullable final Integer version) {
    this.version = version;
  }
  
  @XmlTransient
  public void setSerialNumber(@Nullable final String serialNumber) {
    this.serialNumber = serialNumber;
  }
  
  @XmlTransient
  public void setIssuedBy(@Nullable final String issuedBy) {
    this.issuedBy = issuedBy;
  }
  
  @XmlTransient
  public void setIssuedTo(@Nullable final String issuedTo) {
    this.issuedTo = issuedTo;
  }
  
  @XmlTransient
  public void setValidFrom(@Nullable final Calendar validFrom) {
    this.validFrom = validFrom;
  }
  
  @XmlTransient
  public void setValidTo(@Nullable final Calendar validTo) {
    this.validTo = validTo;
  }
  
  @XmlTransient
  public void setAlgorithm(@Nullable final String algorithm) {
    this.algorithm = algorithm;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb);
    return sb.toString();
  }
  
  /**
   * Returns the given builder, so the output can be embedded in a larger text that a caller is
   * building.
   */
  public StringBuilder append(final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }
  
  /**
   * Emits each non-null field in declaration order with ", " before all but the first, and returns
   * whether nothing was written. For type "X.509", version 3 and everything else null, it writes
   * "type": X.509, "version": 3 and returns false.
   */
  protected boolean appendFields(final StringBuilder builder, boolean first) {
    if (this.type != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("type");
      builder.append("\": ");
      builder.append(this.type);
    }
    if (this.version != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("version");
      builder.append("\": ");
      // The Integer is written as its decimal string, unquoted.
      builder.append(this.version);
    }
    if (this.serialNumber != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("serialNumber");
      builder.append("\": ");
      builder.append(this.serialNumber);
    }
    if (this.issuedBy != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("issuedBy");
      builder.append("\": ");
      builder.append(this.issuedBy);
    }
    if (this.issuedTo != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("issuedTo");
      builder.append("\": ");
      builder.append(this.issuedTo);
    }
    if (this.validFrom != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("validFrom");
      builder.append("\": ");
      // Calendar's own toString is used here, which prints its internal state, not a formatted
      // date.
      builder.append(this.validFrom);
    }
    if (this.validTo != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("validTo");
      builder.append("\": ");
      builder.append(this.validTo);
    }
    if (this.algorithm != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("algorithm");
      builder.append("\": ");
      builder.append(this.algorithm);
    }
    return first;
  }
}
