/*
 * Transforms a project's rendered text; implementations receive the project and the text built so
 * far.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public abstract class ProjectDecorator {
  public ProjectDecorator() {
  }
  
  public abstract String decorate(final Entity project, final String tab);
}
