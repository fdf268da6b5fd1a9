/*
 * Mutable bean of one issue's scalar fields, timestamps and nested arrays; every accessor simply
 * reads or writes its own field, so nothing keeps the fields consistent with each other or with
 * the server. Arrays and Calendars are stored and returned as the same references, so callers that
 * modify them modify the bean.
 */
package jetbrains.charisma.jira.client.soap;

import java.util.Calendar;

/**
 * SOAP bean of a JIRA issue. type, priority, status and resolution hold ids; reporter and assignee hold logins.
 */
public class RemoteIssue {
  /**
   * id and key are stored independently; setting one never updates the other.
   */
  private String id;
  private String key;
  private String summary;
  private String description;
  private String environment;
  /**
   * These hold ids, not names; a name comes from the RemoteIssueType, RemotePriority, RemoteStatus
   * or RemoteResolution whose getId() matches.
   */
  private String type;
  private String priority;
  private String status;
  private String resolution;
  /**
   * Logins, matching RemoteUser.getName() rather than the full name.
   */
  private String reporter;
  private String assignee;
  private Calendar created;
  private Calendar updated;
  /**
   * Components carry only a name and versions have no id field either, so both are told apart by
   * name alone.
   */
  private RemoteComponent[] components;
  /**
   * Affected and fix versions are separate arrays, so one version may appear in both.
   */
  private RemoteVersion[] affectsVersions;
  private RemoteVersion[] fixVersions;
  /**
   * Entries name their field through getCustomfieldId(); the array itself has no index by field.
   */
  private RemoteCustomFieldValue[] customFieldValues;

  public RemoteIssue() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getEnvironment() {
    return environment;
  }

  public void setEnvironment(String environment) {
    this.environment = environment;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getPriority() {
    return priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getResolution() {
    return resolution;
  }

  public void setResolution(String resolution) {
    this.resolution = resolution;
  }

  public String getReporter() {
    return reporter;
  }

  public void setReporter(String reporter) {
    this.reporter = reporter;
  }

  public String getAssignee() {
    return assignee;
  }

  public void setAssignee(String assignee) {
    this.assignee = assignee;
  }

  public Calendar getCreated() {
    return created;
  }

  public void setCreated(Calendar created) {
    this.created = created;
  }

  public Calendar getUpdated() {
    return updated;
  }

  public void setUpdated(Calendar updated) {
    this.updated = updated;
  }

  public RemoteComponent[] getComponents() {
    return components;
  }

  public void setComponents(RemoteComponent[] components) {
    this.components = components;
  }

  public RemoteVersion[] getAffectsVersions() {
    return affectsVersions;
  }

  public void setAffectsVersions(RemoteVersion[] affectsVersions) {
    this.affectsVersions = affectsVersions;
  }

  public RemoteVersion[] getFixVersions() {
    return fixVersions;
  }

  public void setFixVersions(RemoteVersion[] fixVersions) {
    this.fixVersions = fixVersions;
  }

  public RemoteCustomFieldValue[] getCustomFieldValues() {
    return customFieldValues;
  }

  public void setCustomFieldValues(RemoteCustomFieldValue[] customFieldValues) {
    this.customFieldValues = customFieldValues;
  }
}
