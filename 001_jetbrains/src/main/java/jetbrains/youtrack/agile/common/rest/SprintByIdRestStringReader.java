/*
 * Turns a sprint id taken from a REST request into its Sprint entity, registering the conversion
 * under the name "sprintById".
 */
package jetbrains.youtrack.agile.common.rest;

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

  public Entity fromString(String fromType) {
    Entity sprint = DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(fromType, Entity.class.getName()), "Sprint");
    // When the lookup and cast give null, the request fails with a REST not-found error that
    // quotes the requested id.
    if (EntityOperations.equals(sprint, null)) {
      throw new RESTNotFoundException("There is no sprint with id " + fromType);
    }
    return sprint;
  }
}
