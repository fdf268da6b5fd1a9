/*
 * Release channel of a product, mapped to id, name, status, url, feedback and majorVersion
 * attributes plus a nested build element. The no-argument constructor is for unmarshalling. The
 * six-argument constructor copies each argument through an eval helper, except that the build is
 * always a fresh empty Build. UpdateRest chooses among a product's channels by status, then
 * compares the chosen channel's build number with the installed one.
 */
package jetbrains.youtrack.checkUpdate;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "channel")
@XmlType(name = "Channel")
public class Channel {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "name")
  private String name;
  /**
   * UpdateRest upper-cases this text and maps it to ChannelStatus; empty means no status, and
   * unknown text makes the lookup throw IllegalArgumentException.
   */
  @XmlAttribute(name = "status")
  private String status;
  @XmlAttribute(name = "url")
  private String url;
  @XmlAttribute(name = "feedback")
  private String feedback;
  @XmlAttribute(name = "majorVersion")
  private String majorVersion;
  /**
   * UpdateRest compares this build's number with the installed build to decide whether an update
   * exists.
   */
  @XmlElement(name = "build")
  private Build build;

  public Channel() {
  }

  /**
   * Parameter names differ from the fields: downloadUrl fills url and feedbackUrl fills feedback.
   */
  public Channel(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    this.id = evalId(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.name = evalName(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.status = evalStatus(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.url = evalUrl(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.feedback = evalFeedback(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.majorVersion = evalMajorVersion(id, name, status, downloadUrl, feedbackUrl, majorVersion);
    this.build = evalBuild(id, name, status, downloadUrl, feedbackUrl, majorVersion);
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getStatus() {
    return this.status;
  }

  public String getUrl() {
    return this.url;
  }

  public String getFeedback() {
    return this.feedback;
  }

  public String getMajorVersion() {
    return this.majorVersion;
  }

  public Build getBuild() {
    return this.build;
  }

  private String evalId(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return id;
  }

  private String evalName(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return name;
  }

  private String evalStatus(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return status;
  }

  private String evalUrl(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return downloadUrl;
  }

  private String evalFeedback(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return feedbackUrl;
  }

  private String evalMajorVersion(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return majorVersion;
  }

  /**
   * Ignores its arguments; Build(null, null) has a null number, so such a channel is never newer
   * than any build. Its date and message are still filled, which needs the localizer and
   * centralManager beans.
   */
  private Build evalBuild(String id, String name, String status, String downloadUrl, String feedbackUrl, String majorVersion) {
    return new Build(null, null);
  }

}
