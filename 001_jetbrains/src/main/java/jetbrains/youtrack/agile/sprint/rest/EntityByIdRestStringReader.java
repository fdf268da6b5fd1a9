/*
 * Turns a REST string parameter into an entity through the shared typeConvertManager bean,
 * registered under the reader name "entityById". A failed lookup becomes a not-found REST error
 * instead of a null result.
 */
package jetbrains.youtrack.agile.sprint.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class EntityByIdRestStringReader extends TransformerStringReader<Entity> {

  public EntityByIdRestStringReader() {
    super("entityById");
  }

  public Entity fromString(String source) {
    Entity result = (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName());
    // A null result raises RESTNotFoundException with a localized message that includes the
    // original source string, so callers of fromString never receive null.
    if (EntityOperations.equals(result, null)) {
      throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("entityById.Entity_with_id", new Object[]{source}));
    }
    return result;
  }
}
