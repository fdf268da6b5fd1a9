/*
 * Build entry exchanged with the update service, mapped to number, version and date attributes
 * plus a message element. The no-argument constructor is for unmarshalling and leaves every field
 * null. The two-argument constructor fills the fields through eval helpers: number and version are
 * passed through unchanged, while date and message ignore the arguments. Its number is what
 * BuildCompareUtil compares against the installed build.
 */
package jetbrains.youtrack.checkUpdate;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.CentralManager;

@XmlRootElement(name = "build")
@XmlType(name = "Build")
public class Build {
  /**
   * A null or unparsable number makes BuildCompareUtil.isNewer report false.
   */
  @XmlAttribute(name = "number")
  private String number;
  @XmlAttribute(name = "version")
  private String version;
  @XmlAttribute(name = "date")
  private String date;
  @XmlElement(name = "message")
  private String message;

  public Build() {
  }

  /**
   * minorVersion ends up in the version attribute.
   */
  public Build(String number, String minorVersion) {
    this.number = evalNumber(number, minorVersion);
    this.version = evalVersion(number, minorVersion);
    this.date = evalDate(number, minorVersion);
    this.message = evalMessage(number, minorVersion);
  }

  public String getNumber() {
    return this.number;
  }

  public String getVersion() {
    return this.version;
  }

  public String getDate() {
    return this.date;
  }

  public String getMessage() {
    return this.message;
  }

  private String evalNumber(String number, String minorVersion) {
    return number;
  }

  private String evalVersion(String number, String minorVersion) {
    return minorVersion;
  }

  /**
   * Current system time in the default zone, printed in the full date-time style in English.
   */
  private String evalDate(String number, String minorVersion) {
    return DateTimeOperations.print(DateTimeOperations.convert(Long.valueOf(System.currentTimeMillis()), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), Locale.ENGLISH);
  }

  /**
   * Localized from the application's name ({0}) and version ({1}) taken from the centralManager
   * bean, so the localizer and centralManager beans must be available.
   */
  private String evalMessage(String number, String minorVersion) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Build.{0}_{1}_is_available", new Object[]{((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName(), ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion()});
  }
}
