/*
 * Turns a path string into the Agreement entity whose uuid property equals it, so resources that
 * use the "agreementByUuid" transformer receive an entity instead of raw text. The lookup runs in
 * its own transaction through _Txn.eval. A missing agreement surfaces as a REST not-found error
 * instead of a null entity.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class AgreementByUuidRestStringReader extends TransformerStringReader<Entity> {

  public AgreementByUuidRestStringReader() {
    super("agreementByUuid");
  }

  @Override
  public Entity fromString(final String source) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity agreement = QueryOperations.getFirst(QueryOperations.query(null, "Agreement", new PropertyEqual("uuid", source)));
        if (EntityOperations.equals(agreement, null)) {
          throw new RESTNotFoundException("Agreement with uuid [ " + source + " ] not found.");
        }
        return agreement;
      }
    });
  }
}
