/*
 * Builds a RemoteAPI for Hub inside a transaction, from the long-timeout accounts client supplied
 * by the ringAuthClient bean. Each call creates a new RemoteAPI.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

public class RingRemoteDaoFactory {

  public RemoteAPI createRemoteApi() {
    return (RemoteAPI) _Txn.eval(new _FunctionTypes._return_P0_E0<RemoteAPI>() {
      public RemoteAPI invoke() {
        AuthClientWrapper authClient = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient"));
        return RemoteAPI.create(authClient.getAccountsClientWithLongTimeouts());
      }
    });
  }
}
