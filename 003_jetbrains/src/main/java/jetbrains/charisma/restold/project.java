package jetbrains.charisma.restold;

import jetbrains.charisma.rest.Project;
import jetbrains.exodus.entitystore.Entity;

/**
 * A project as the legacy REST handlers answer it: the main REST API's project.
 */
public class project extends Project {
  public project(Entity project) {
    super(project);
  }
}
