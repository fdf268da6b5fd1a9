/*
 * Holds one certificate's attributes as a mutable data object that JAXB-style binders fill and
 * read directly through its annotated fields, while the Certificate interface is met through plain
 * getters. A copy can be built from any other Certificate, after which single values can be
 * changed through the setters. toString, append and appendFields together render the non-null
 * fields as a brace-wrapped list of "name": value pairs in declaration order. They pass one
 * StringBuilder and a first-property flag between them so that separators fall only between pairs
 * that were written.
 */
package jetbrains.jetpass.rest.dto;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import jetbrains.jetpass.api.ssl.Certificate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "certificate")
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateJSON implements Certificate {

    @XmlElement(name = "id")
    private String id;
    @XmlElement(name = "url")
    private String url;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "data")
    private String data;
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
     * validFrom and validTo are kept as Calendar objects, and the text rendering prints them
     * through Calendar.toString rather than as a formatted date.
     */
    @XmlElement(name = "validFrom")
    private Calendar validFrom;
    @XmlElement(name = "validTo")
    private Calendar validTo;
    @XmlElement(name = "algorithm")
    private String algorithm;

    /**
     * Copies every attribute from the other Certificate except url, which stays null until setUrl
     * is called. Each value, including the Calendar references, is stored exactly as the source's
     * getter returns it, with no cloning or conversion here.
     */
    public CertificateJSON(@NotNull final Certificate that) {
        setId(that.getId());
        setName(that.getName());
        setData(that.getData());
        setType(that.getType());
        setVersion(that.getVersion());
        setSerialNumber(that.getSerialNumber());
        setIssuedBy(that.getIssuedBy());
        setIssuedTo(that.getIssuedTo());
        setValidFrom(that.getValidFrom());
        setValidTo(that.getValidTo());
        setAlgorithm(that.getAlgorithm());
    }

    /**
     * Leaves every field null; binders need a no-argument constructor to create an instance before
     * they fill its fields.
     */
    public CertificateJSON() {
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getData() {
        return data;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public Integer getVersion() {
        return version;
    }

    @Nullable
    public String getSerialNumber() {
        return serialNumber;
    }

    @Nullable
    public String getIssuedBy() {
        return issuedBy;
    }

    @Nullable
    public String getIssuedTo() {
        return issuedTo;
    }

    @Nullable
    public Calendar getValidFrom() {
        return validFrom;
    }

    @Nullable
    public Calendar getValidTo() {
        return validTo;
    }

    @Nullable
    public String getAlgorithm() {
        return algorithm;
    }

    @XmlTransient
    public void setId(@Nullable final String id) {
        this.id = id;
    }

    @XmlTransient
    public void setUrl(@Nullable final String url) {
        this.url = url;
    }

    @XmlTransient
    public void setName(@Nullable final String name) {
        this.name = name;
    }

    @XmlTransient
    public void setData(@Nullable final String data) {
        this.data = data;
    }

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

    /**
     * Renders through append on a fresh builder. With only id "a1" and version 3 set, the result
     * is {"id": a1, "version": 3}, because values are written raw, with no quotes or escaping.
     */
    @Override
    public String toString() {
        return append(new StringBuilder()).toString();
    }

    /**
     * Wraps the fields in braces and returns the same builder, so a caller can chain it or embed
     * this certificate inside a larger rendering. An object whose fields are all null gives {}.
     */
    @NotNull
    public StringBuilder append(@NotNull final StringBuilder builder) {
        builder.append('{');
        appendFields(builder, true);
        builder.append('}');
        return builder;
    }

    /**
     * Appends each non-null field as "name": value in declaration order and returns whether
     * nothing has been written yet. When a caller that has already written pairs passes
     * firstProperty as false, the first pair here starts with ", ". The returned flag lets that
     * caller continue the same list afterwards. Null fields are skipped entirely rather than
     * printed as null.
     */
    protected boolean appendFields(@NotNull final StringBuilder builder,
                                   boolean firstProperty) {
        // Each block below repeats this shape: it skips the field on null, clears the flag for the
        // first written pair, and otherwise writes the separator before the pair.
        if (id != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("id").append("\": ");
            builder.append(id);
        }
        if (url != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("url").append("\": ");
            builder.append(url);
        }
        if (name != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("name").append("\": ");
            builder.append(name);
        }
        if (data != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("data").append("\": ");
            builder.append(data);
        }
        if (type != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("type").append("\": ");
            builder.append(type);
        }
        if (version != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("version").append("\": ");
            builder.append(version);
        }
        if (serialNumber != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("serialNumber").append("\": ");
            builder.append(serialNumber);
        }
        if (issuedBy != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("issuedBy").append("\": ");
            builder.append(issuedBy);
        }
        if (issuedTo != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("issuedTo").append("\": ");
            builder.append(issuedTo);
        }
        if (validFrom != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("validFrom").append("\": ");
            // StringBuilder.append(Object) uses the Calendar's own toString, which gives a long
            // dump of its fields rather than a date string.
            builder.append(validFrom);
        }
        if (validTo != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("validTo").append("\": ");
            builder.append(validTo);
        }
        if (algorithm != null) {
            if (firstProperty) {
                firstProperty = false;
            } else {
                builder.append(", ");
            }
            builder.append('"').append("algorithm").append("\": ");
            builder.append(algorithm);
        }
        // Stays true only when the caller passed true and every field was null.
        return firstProperty;
    }
}
