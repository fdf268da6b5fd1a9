package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;

/**
 * Filters tied to one project, which report that project and can match against a set of projects.
 */
public interface ProjectContextual {
  Entity getMatchingProject();

  /**
   * True when the filter is tied to no project or to one of the projects.
   */
  default boolean matches(final Context.Activity activity, Iterable<Entity> projects, BaseField category) {
    Entity project = getMatchingProject();
    return project == null || projects == null || QueryOperations.contains(projects, project);
  }
}
