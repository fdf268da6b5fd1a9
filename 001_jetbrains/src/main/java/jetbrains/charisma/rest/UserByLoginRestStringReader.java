/*
 * Resolves a "userByLogin" REST parameter to a user entity by calling UserImpl.findUser inside a
 * _Txn.eval transaction; UserResource's path parameters use this name.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class UserByLoginRestStringReader extends TransformerStringReader {
  public UserByLoginRestStringReader() {
    // The name must match the @Transformer("userByLogin") value used in UserResource.
    super("userByLogin");
  }

  public Entity fromString(final String source) {
    return _Txn.<Entity>eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser(source);
      }
    });
  }
}
