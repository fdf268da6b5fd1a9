/*
 * Base for background jobs that compute a result of type T inside a transaction and report it to a
 * listener. execute wraps doExecute in _Txn.run. doExecute calls the subclass's calculate and
 * hands the result to calculated, or hands any Exception to exception and logs it as a warning.
 * The job reports the name and group given at construction.
 */
package jetbrains.youtrack.agile.common.persistence;

import jetbrains.exodus.core.execution.Job;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract public class CalculatingJob<T> extends Job {
  protected static Log log = LogFactory.getLog(CalculatingJob.class);
  /**
   * Not final, so setListener can replace it; doExecute uses whichever listener is set when it
   * runs.
   */
  private CalculatingJob.Listener<T> listener;
  private final String name;
  private final String group;

  public CalculatingJob(Listener<T> listener, String name, String group) {
    this.listener = listener;
    this.name = name;
    this.group = group;
  }

  protected void execute() throws Throwable {
    _Txn.run(new _FunctionTypes._void_P0_E1<Exception>() {
      public void invoke() throws Exception {
        doExecute();
      }
    });
  }

  public void setListener(CalculatingJob.Listener<T> listener) {
    this.listener = listener;
  }

  private void doExecute() throws Exception {
    // An Exception from calculate or from calculated is caught here and handed to the same
    // listener's exception method; Errors are not caught.
    try {
      final T r = calculate();
      listener.calculated(r);
    } catch (Exception e) {
      listener.exception(e);
      if (log.isWarnEnabled()) {
        log.warn("Exception while calculating a report", e);
      }
    }
  }

  abstract public T calculate();

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getGroup() {
    return group;
  }

  public interface Listener<T> {
    void calculated(T result);

    void exception(Exception e);
  }
}
