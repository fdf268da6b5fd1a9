/*
 * Converts a string into a DraftComment entity and passes commentDraftById to
 * TransformerStringReader as its name. The lookup runs inside _Txn.eval: it converts the string
 * through the typeConvertManager bean and casts the result to DraftComment. A null result is
 * reported by throwing RESTNotFoundException rather than by returning null.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CommentDraftByIdRestStringReader extends TransformerStringReader<Entity> {

  public CommentDraftByIdRestStringReader() {
    super("commentDraftById");
  }

  @Override
  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      @Override
      public Entity invoke() {
        Entity result = (Entity) DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()), "DraftComment");
        if (EntityOperations.equals(result, null)) {
          throw new RESTNotFoundException("Comment not found.");
        }
        return result;
      }
    });
  }
}
