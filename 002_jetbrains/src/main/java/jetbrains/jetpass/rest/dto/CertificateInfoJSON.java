/*
 * Certificate information that implements CertificateInfo on top of BaseInfoJSON and adds no
 * fields of its own. The copying constructor pulls all eight values from any CertificateInfo. The
 * toString, append and appendFields overrides produce the same text as the base class.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.jetpass.api.ssl.CertificateInfo;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "certificateInfo")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class CertificateInfoJSON extends BaseInfoJSON implements CertificateInfo {
  public CertificateInfoJSON() {
  }
  
  /**
   * Values are copied by reference, so the two Calendar objects are shared with the source, not
   * cloned.
   */
  public CertificateInfoJSON(@NotNull final CertificateInfo that) {
    this.setType(that.getType());
    this.setVersion(that.getVersion());
    this.setSerialNumber(that.getSerialNumber());
    this.setIssuedBy(that.getIssuedBy());
    this.setIssuedTo(that.getIssuedTo());
    this.setValidFrom(that.getValidFrom());
    this.setValidTo(that.getValidTo());
    this.setAlgorithm(that.getAlgorithm());
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb);
    return sb.toString();
  }
  
  @Override
  public StringBuilder append(final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }
  
  /**
   * With no fields of its own, it returns the base result unchanged. New fields would be appended
   * after the base ones, using the returned flag to decide on the leading separator.
   */
  @Override
  protected boolean appendFields(final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    return first;
  }
}
