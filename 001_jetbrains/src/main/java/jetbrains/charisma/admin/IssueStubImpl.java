/*
 * Mutable holder that fills in an IssueStub through setters; each getter returns exactly what its
 * setter last stored. Fields start as null, or as 0 for votes and numberInProject, until they are
 * set. Collections and the map are kept by reference, so changing them after setting also changes
 * what the import later reads. The import walks the voters, watchers, comments and custom-field
 * map, so these should be set before the stub is imported. The resolved time is stored through
 * setResovled and read back with getResolved.
 */
package jetbrains.charisma.admin;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public class IssueStubImpl implements IssueStub {
  private Map<Entity, Iterable<Object>> customFields;
  private Iterable<IssueCommentStub> comments;
  private Entity permittedGroup;
  private int votes;
  private Iterable<Entity> voters;
  private Iterable<Entity> watchers;
  private Entity reporter;
  private Long resolved;
  private Entity updater;
  private Long updated;
  private Long created;
  private String description;
  private String summary;
  /**
   * Stays 0 unless set. The import writes it as the issue number and raises the project's next
   * number to it only when it is larger.
   */
  private long numberInProject;

  public IssueStubImpl() {
  }

  public Map<Entity, Iterable<Object>> getCustomFields() {
    return customFields;
  }

  public void setCustomFields(Map<Entity, Iterable<Object>> value) {
    customFields = value;
  }

  public Iterable<IssueCommentStub> getComments() {
    return comments;
  }

  public void setComments(Iterable<IssueCommentStub> value) {
    comments = value;
  }

  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  public void setPermittedGroup(Entity value) {
    permittedGroup = value;
  }

  public int getVotes() {
    return votes;
  }

  public void setVotes(int value) {
    votes = value;
  }

  public Iterable<Entity> getVoters() {
    return voters;
  }

  public void setVoters(Iterable<Entity> value) {
    voters = value;
  }

  public Iterable<Entity> getWatchers() {
    return watchers;
  }

  public void setWatchers(Iterable<Entity> value) {
    watchers = value;
  }

  public Entity getReporter() {
    return reporter;
  }

  public void setReporter(Entity value) {
    reporter = value;
  }

  public Long getResolved() {
    return resolved;
  }

  /**
   * Stores the value returned by getResolved.
   */
  public void setResovled(Long value) {
    resolved = value;
  }

  public Entity getUpdater() {
    return updater;
  }

  public void setUpdater(Entity value) {
    updater = value;
  }

  public Long getUpdated() {
    return updated;
  }

  public void setUpdated(Long value) {
    updated = value;
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long value) {
    created = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    description = value;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String value) {
    summary = value;
  }

  public long getNumberInProject() {
    return numberInProject;
  }

  public void setNumberInProject(long value) {
    numberInProject = value;
  }
}
