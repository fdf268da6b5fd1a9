/*
 * Broadcasts start and stop to a configured list of listeners, in list order. Each listener's hook
 * runs inside its own `_Txn.run` call, so every listener gets a separate transaction rather than
 * one shared transaction.
 */
package jetbrains.charisma.plugins;

import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class AppLifecycleListeners {
  /**
   * Injected through setListeners and read by both start and stop.
   */
  private List<AppLifecycleListener> listeners;

  public AppLifecycleListeners() {
  }

  public void start() {
    for (final AppLifecycleListener l : ListSequence.fromList(getListeners())) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          l.start();
        }
      });
    }
  }

  /**
   * Stops listeners in the same order they were started, not in reverse.
   */
  public void stop() {
    for (final AppLifecycleListener l : ListSequence.fromList(getListeners())) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          l.stop();
        }
      });
    }
  }

  public List<AppLifecycleListener> getListeners() {
    return listeners;
  }

  public void setListeners(List<AppLifecycleListener> value) {
    listeners = value;
  }
}
