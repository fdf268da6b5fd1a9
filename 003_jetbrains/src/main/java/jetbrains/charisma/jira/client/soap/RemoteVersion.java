/*
 * Holds a version's name, release date and two status flags; it has no id field, so only the name
 * tells versions apart in RemoteIssue's version arrays.
 */
package jetbrains.charisma.jira.client.soap;

import java.util.Calendar;

/**
 * SOAP bean of a JIRA project version.
 */
public class RemoteVersion {
  private String name;
  private Calendar releaseDate;
  /**
   * Both flags start false and are not tied to releaseDate; setting a date does not mark the
   * version released.
   */
  private boolean released;
  private boolean archived;

  public RemoteVersion() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Calendar getReleaseDate() {
    return releaseDate;
  }

  public void setReleaseDate(Calendar releaseDate) {
    this.releaseDate = releaseDate;
  }

  public boolean isReleased() {
    return released;
  }

  public void setReleased(boolean released) {
    this.released = released;
  }

  public boolean isArchived() {
    return archived;
  }

  public void setArchived(boolean archived) {
    this.archived = archived;
  }
}
