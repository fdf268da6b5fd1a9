/*
 * Turns a project name into a Project entity. Null input gives null; the project lookup helper is
 * tried first, and if it finds nothing the first Project whose name property equals the string is
 * returned, or null when none matches.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ProjectReferenceResolver implements EnumReferenceResolver<Entity> {

  public String getTypeName() {
    return "Project";
  }

  public Entity resolve(String enumReference) {
    if (enumReference == null) {
      return null;
    }
    String projectName = enumReference;
    Entity result = ProjectImpl.findProject(projectName);
    if (EntityOperations.<Entity>equals(result, null)) {
      result = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "Project", new PropertyEqual("name", projectName)));
    }
    return result;
  }
}
