/*
 * Abstract holder for a value computed by a job, driven by the state machine NEW, CALCULATING,
 * then READY or ERROR. start launches runCalculationJob once. The job reports back through
 * calculated or exception, which store the result or the error, call finishCalculation, change
 * state and then call serialize. A call made in any other state is ignored.
 */
package jetbrains.youtrack.agile.common.persistence;

import java.io.Serializable;

public abstract class Data<D> implements Serializable, CalculatingJob.Listener<D> {
  protected D data;
  protected Exception exception;

  public Data() {
  }

  public D getData() {
    return data;
  }

  public Exception getException() {
    return exception;
  }

  protected abstract void runCalculationJob();

  protected abstract void finishCalculation();

  protected abstract void serialize();

  /**
   * Each transition method checks the current state, so a second start or a late callback has no
   * effect.
   */
  private Data.State _state = Data.State.NEW;
  public static enum State {
    NEW,
    CALCULATING,
    READY,
    ERROR;

    State() {
    }
  }

  public void start() {
    switch(_state) {
      case NEW:
        // The state is set before the job starts, so a callback made synchronously inside
        // runCalculationJob finds CALCULATING and is accepted.
        _state = State.CALCULATING;
        CALCULATING_enter();
        break;
    }
  }

  public void exception(Exception e) {
    switch(_state) {
      case CALCULATING:
        this.exception = e;
        this.data = null;
        // finishCalculation runs while the state is still CALCULATING.
        finishCalculation();
        _state = State.ERROR;
        ERROR_enter();
        break;
    }
  }

  public void calculated(D result) {
    switch(_state) {
      case CALCULATING:
        this.exception = null;
        this.data = result;
        finishCalculation();
        _state = State.READY;
        READY_enter();
        break;
    }
  }

  /**
   * Performs no transition in any state.
   */
  public void deserialized() {
    switch(_state) {
      default:
        break;
    }
  }

  public boolean isInState(final State vState) {
    if(_state == vState) {
      return true;
    } else {
      return false;
    }
  }

  public Data.State _state() {
    return _state;
  }

  private void CALCULATING_enter() {
    runCalculationJob();
  }

  private void READY_enter() {
    serialize();  
  }

  private void ERROR_enter() {
    serialize();
  }
}
