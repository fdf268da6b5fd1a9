/*
 * Read-only view of one issue to import: number, text, timestamps, people, comments, and custom
 * field values keyed by project field.
 */
package jetbrains.charisma.admin;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * The custom-fields map must hold an entry for each field that carries values.
 */
public interface IssueStub {
  long getNumberInProject();

  String getSummary();

  String getDescription();

  Long getCreated();

  Long getUpdated();

  Entity getUpdater();

  Long getResolved();

  Entity getReporter();

  Iterable<Entity> getVoters();

  int getVotes();

  Iterable<Entity> getWatchers();

  Entity getPermittedGroup();

  Iterable<IssueCommentStub> getComments();

  Map<Entity, Iterable<Object>> getCustomFields();
}
