/*
 * SessionExecutor with nothing added; the deprecated constructor ignores its argument.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class LongTransactionExecutor extends SessionExecutor {
  @Deprecated
  public LongTransactionExecutor(Object id) {
  }

  public LongTransactionExecutor() {
  }
}
