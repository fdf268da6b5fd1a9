/*
 * Runs at application start inside a transaction: it loads the global OpenID settings and fetches
 * the "dnqConsumerManager" bean, so both are looked up before any OpenID return is handled. The
 * hashCode call's result is discarded. stop does nothing.
 */
package jetbrains.charisma.openid.web;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.openid4java.consumer.ConsumerManager;

public class OpenIdLifecycleListener implements AppLifecycleListener {
  public void start() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        OpenIdSettingsImpl.getGlobal();
        ConsumerManager openIdConsumerManager = (ConsumerManager) ServiceLocator.getBean("dnqConsumerManager");
        openIdConsumerManager.hashCode();
      }
    });
  }

  public void stop() {
  }
}
