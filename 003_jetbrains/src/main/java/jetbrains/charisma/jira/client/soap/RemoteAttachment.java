/*
 * Carries one attachment's id, file name, MIME type, size and creation time as a mutable bean: a
 * public no-argument constructor plus a getter and setter per field, with no checks or conversions
 * between them.
 */
package jetbrains.charisma.jira.client.soap;

import java.util.Calendar;

/**
 * SOAP bean of a JIRA issue attachment; the content is fetched separately.
 */
public class RemoteAttachment {
  private String id;
  private String filename;
  private String mimetype;
  /**
   * Boxed, so an unset size stays null rather than 0.
   */
  private Long filesize;
  private Calendar created;

  public RemoteAttachment() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getMimetype() {
    return mimetype;
  }

  public void setMimetype(String mimetype) {
    this.mimetype = mimetype;
  }

  public Long getFilesize() {
    return filesize;
  }

  public void setFilesize(Long filesize) {
    this.filesize = filesize;
  }

  public Calendar getCreated() {
    return created;
  }

  public void setCreated(Calendar created) {
    this.created = created;
  }
}
