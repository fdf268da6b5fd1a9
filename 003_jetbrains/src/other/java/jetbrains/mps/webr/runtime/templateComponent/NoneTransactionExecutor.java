/*
 * Executor whose start ignores its timeout and opens no session.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class NoneTransactionExecutor extends AbstractTransactionExecutor implements ITransactionExecutor {
  @Override
  public void start(int timeout) {
  }
}
