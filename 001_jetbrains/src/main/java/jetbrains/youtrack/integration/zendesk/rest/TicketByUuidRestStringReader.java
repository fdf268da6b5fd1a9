/*
 * Turns a uuid from a request path into the matching TicketSharingInfo entity, and is registered
 * under the name ticketByUuid.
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

public class TicketByUuidRestStringReader extends TransformerStringReader<Entity> {
  public TicketByUuidRestStringReader() {
    super("ticketByUuid");
  }

  public Entity fromString(final String source) {
    // Runs the lookup inside _Txn.eval, so the store query has a transaction.
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        // If several records share the uuid, the first one the query returns is used.
        Entity result = QueryOperations.getFirst(QueryOperations.query(null, "TicketSharingInfo", new PropertyEqual("uuid", source)));
        // With no match, e.g. source "t9", it throws RESTNotFoundException with "Ticket with uuid
        // [ t9 ] does not exist." instead of returning null.
        if (EntityOperations.equals(result, null)) {
          throw new RESTNotFoundException("Ticket with uuid [ " + source + " ] does not exist.");
        }
        return result;
      }
    });
  }
}
