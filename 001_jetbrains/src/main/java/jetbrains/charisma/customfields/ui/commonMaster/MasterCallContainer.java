/*
 * Stores an optional submit callback for a wizard step and runs it on demand with the direction of
 * travel. When no callback was set, leaving the step is always allowed.
 */
package jetbrains.charisma.customfields.ui.commonMaster;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * Holds what a wizard step does when the wizard leaves it: the step sets it, the wizard fires it
 * with the direction it moves in and goes on only on true.
 */
public class MasterCallContainer {
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Boolean> doSubmit;

  public MasterCallContainer() {
  }

  public void setDoSubmit(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Boolean> doSubmit) {
    this.doSubmit = doSubmit;
  }

  /**
   * True when the step has nothing to submit.
   */
  public boolean fire(boolean forward) {
    // The || short-circuits, so the callback is invoked only when one was set.
    return doSubmit == null || doSubmit.invoke(forward);
  }
}
