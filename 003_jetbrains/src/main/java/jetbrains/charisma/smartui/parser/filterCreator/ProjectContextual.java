package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;

/**
 * Filters tied to one project, which report that project and can match against a set of projects.
 */
public interface ProjectContextual {
  Entity getMatchingProject();

  boolean matches(final Context.Activity activity, Iterable<Entity> projects, BaseField category);
}
