/*
 * Turns a sprint id string from a REST request into the Sprint entity, registered under the name
 * sprintById.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SprintByIdRestStringReader extends TransformerStringReader {
  public SprintByIdRestStringReader() {
    super("sprintById");
  }

  @Override
  public Entity fromString(String source) {
    // The typeConvertManager bean resolves the string to an entity, which is then cast to Sprint;
    // an id that resolves to nothing becomes a not-found error quoting the id.
    Entity sprint = DnqUtils.<Entity>cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()), "Sprint");
    if (EntityOperations.equals(sprint, null)) {
      throw new RESTNotFoundException("There is no sprint with id " + source);
    }
    return sprint;
  }
}
