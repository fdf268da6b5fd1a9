/*
 * Resolves a "searchName" REST parameter to a saved-query entity by calling RestFindUtil.findQuery
 * inside a _Txn.eval transaction.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class SearchNameRestStringReader extends TransformerStringReader {
  public SearchNameRestStringReader() {
    // REST parameters marked with the "searchName" transformer are routed to this reader.
    super("searchName");
  }

  public Entity fromString(final String source) {
    return _Txn.<Entity>eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return RestFindUtil.findQuery(source);
      }
    });
  }
}
