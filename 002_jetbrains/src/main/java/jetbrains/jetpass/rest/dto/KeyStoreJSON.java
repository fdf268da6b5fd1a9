/*
 * Carries a key store's id, url, name, key data and certificates in a bindable form that
 * implements KeyStore. The copy constructor turns any KeyStore into this form and wraps each
 * certificate in a CertificateInfoJSON; the setters let callers fill in the other fields. toString
 * delegates to append, which wraps the output of appendFields in braces and hands the nested data
 * and certificate objects to their own append methods.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.ssl.CertificateInfo;
import jetbrains.jetpass.api.ssl.KeyStore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "keyStore")
@XmlAccessorType(XmlAccessType.FIELD)
public class KeyStoreJSON implements KeyStore {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "data")
  private KeyStoreDataJSON data;
  @XmlElement(name = "certificates")
  private List<CertificateInfoJSON> certificates;
  @XmlElement(name = "certificate")
  private CertificateInfoJSON certificate;

  public KeyStoreJSON() {
  }

  /**
   * Copies only id, name, the certificate list and the single certificate, so url and data stay
   * null until they are set separately. If the source's certificate list is null, the field stays
   * null and is left out of the text form.
   */
  public KeyStoreJSON(@NotNull final KeyStore that) {
    setId(that.getId());
    setName(that.getName());
    if (that.getCertificates() != null) {
      final List<CertificateInfoJSON> values = new ArrayList<CertificateInfoJSON>();
      for (CertificateInfo it : that.getCertificates()) {
        values.add(new CertificateInfoJSON(it));
      }
      setCertificates(values);
    }
    if (that.getCertificate() != null) {
      setCertificate(new CertificateInfoJSON(that.getCertificate()));
    }
  }

  @Nullable
  public String getId() {
    return this.id;
  }

  @Nullable
  public String getUrl() {
    return this.url;
  }

  @Nullable
  public String getName() {
    return this.name;
  }

  @Nullable
  public KeyStoreDataJSON getData() {
    return this.data;
  }

  /**
   * Returns the stored list itself, typed as Iterable, or null if it was never set.
   */
  @Nullable
  public Iterable<CertificateInfoJSON> getCertificates() {
    return this.certificates;
  }

  @Nullable
  public CertificateInfoJSON getCertificate() {
    return this.certificate;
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
  public void setData(@Nullable final KeyStoreDataJSON data) {
    this.data = data;
  }

  /**
   * Always replaces the field with a fresh ArrayList, so later changes to the passed iterable do
   * not reach this object. A null argument gives an empty list rather than null, which
   * appendFields then prints as "certificates": [].
   */
  @XmlTransient
  public void setCertificates(@Nullable final Iterable<CertificateInfoJSON> certificates) {
    this.certificates = new ArrayList<CertificateInfoJSON>();
    if (certificates != null) {
      for (CertificateInfoJSON it : certificates) {
        this.certificates.add(it);
      }
    }
  }

  @XmlTransient
  public void setCertificate(@Nullable final CertificateInfoJSON certificate) {
    this.certificate = certificate;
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

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.id != null) {
      builder.append(first ? "" : ", ").append("\"id\": ");
      first = false;
      builder.append(this.id);
    }
    if (this.url != null) {
      builder.append(first ? "" : ", ").append("\"url\": ");
      first = false;
      builder.append(this.url);
    }
    if (this.name != null) {
      builder.append(first ? "" : ", ").append("\"name\": ");
      first = false;
      builder.append(this.name);
    }
    if (this.data != null) {
      builder.append(first ? "" : ", ").append("\"data\": ");
      first = false;
      this.data.append(builder);
    }
    // Writes ", " before every element but the first, so two certificates give [{...}, {...}]. A
    // null element in the list would throw NullPointerException when its append is called.
    if (this.certificates != null) {
      builder.append(first ? "" : ", ").append("\"certificates\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.certificates.size(); i++) {
        this.certificates.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.certificate != null) {
      builder.append(first ? "" : ", ").append("\"certificate\": ");
      first = false;
      this.certificate.append(builder);
    }
    return first;
  }
}
