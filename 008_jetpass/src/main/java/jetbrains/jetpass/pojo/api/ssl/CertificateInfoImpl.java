/*
 * Holds the details of a certificate as a mutable bean. Each property is a private field with a
 * getter that returns it as stored and a setter that overwrites it, with no checks or conversion.
 * Every field stays null until its setter is called, including the boxed version number.
 */
package jetbrains.jetpass.pojo.api.ssl;

import java.util.Calendar;

import jetbrains.jetpass.api.ssl.CertificateInfo;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

/**
 * An instance of the <code>CertificateInfoImpl</code> class represents a certificate info item.
 *
 */
public class CertificateInfoImpl extends NamedItemImpl implements CertificateInfo {
  /**
   * Creates an instance of the <code>CertificateInfoImpl</code> class.
   */
  public CertificateInfoImpl() {
  }

  private String myType;

  public String getType() {
    return myType;
  }

  public void setType(final String value) {
    myType = value;
  }

  private Integer myVersion;

  public Integer getVersion() {
    return myVersion;
  }

  public void setVersion(final Integer value) {
    myVersion = value;
  }

  private String mySerialNumber;

  public String getSerialNumber() {
    return mySerialNumber;
  }

  public void setSerialNumber(final String value) {
    mySerialNumber = value;
  }

  private String myIssuedBy;

  public String getIssuedBy() {
    return myIssuedBy;
  }

  public void setIssuedBy(final String value) {
    myIssuedBy = value;
  }

  private String myIssuedTo;

  public String getIssuedTo() {
    return myIssuedTo;
  }

  public void setIssuedTo(final String value) {
    myIssuedTo = value;
  }

  /**
   * The setter keeps the caller's Calendar reference, so changing that object afterwards also
   * changes what getValidTo returns.
   */
  private Calendar myValidTo;

  public Calendar getValidTo() {
    return myValidTo;
  }

  public void setValidTo(final Calendar value) {
    myValidTo = value;
  }

  /**
   * Nothing here checks that this date comes before validTo, and either date may be null.
   */
  private Calendar myValidFrom;

  public Calendar getValidFrom() {
    return myValidFrom;
  }

  public void setValidFrom(final Calendar value) {
    myValidFrom = value;
  }

  private String myAlgorithm;

  public String getAlgorithm() {
    return myAlgorithm;
  }

  public void setAlgorithm(final String value) {
    myAlgorithm = value;
  }
}
