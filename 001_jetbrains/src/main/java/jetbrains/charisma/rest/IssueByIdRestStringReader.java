/*
 * Turns a REST string parameter into an issue entity inside a database transaction. It tries the
 * issue id lookup first, then falls back to the general type converter, and fails with a not-found
 * error if neither yields an entity.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueByIdRestStringReader extends TransformerStringReader {
  public IssueByIdRestStringReader() {
    super("issueById");
  }

  public Entity fromString(final String source) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity result = IssueImpl.fromId(source);
        if (EntityOperations.equals(result, null)) {
          // Fallback for strings that are not issue ids: the converter's Entity result is cast to
          // the Issue type.
          result = DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()), "Issue");
        }
        if (EntityOperations.equals(result, null)) {
          // A missing issue becomes a REST not-found error instead of a null return.
          throw new RESTNotFoundException("Issue not found.");
        }
        return result;
      }
    });
  }
}
