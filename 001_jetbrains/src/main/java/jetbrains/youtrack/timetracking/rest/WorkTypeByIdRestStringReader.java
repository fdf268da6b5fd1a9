/*
 * Turns a work type id string from a REST request into the work type entity, under the reader name
 * workTypeById. RestUtil.getWorkItemType runs inside _Txn.eval, and a missing type ends in
 * RESTNotFoundException. Callers therefore receive either an existing entity or a not-found error.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class WorkTypeByIdRestStringReader extends TransformerStringReader<Entity> {

  public WorkTypeByIdRestStringReader() {
    super("workTypeById");
  }

  @Override
  public Entity fromString(final String source) {
    // The lookup runs in a transaction through _Txn.eval, and the found entity is returned
    // unchanged.
    Entity result = (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity result = RestUtil.getWorkItemType(source);
        if (!EntityOperations.equals(result, null)) {
          return result;
        }
        throw new RESTNotFoundException("Work item not found not found.");
      }
    });
    return result;
  }
}
