/*
 * Registers, under the transformer name "folderId", a converter that resolves a path segment to an
 * issue folder entity by id, running the lookup inside a transaction.
 */
package jetbrains.charisma.restInternal;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class FolderIdRestStringReader extends TransformerStringReader<Entity> {
  public FolderIdRestStringReader() {
    super("folderId");
  }
  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return IssueFolderImpl.findById(source);
      }
    });
  }
}
