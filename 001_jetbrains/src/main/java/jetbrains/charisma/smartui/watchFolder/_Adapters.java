/*
 * Adapts a value-returning one-argument function to the void one-argument function type, so it can
 * be passed where only its side effects matter.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class _Adapters {

  public static class _return_P1_E0_to__void_P1_E0_adapter<P1> implements _FunctionTypes._void_P1_E0<P1> {
    private _FunctionTypes._return_P1_E0<? extends Object, ? super P1> adapted;

    public _return_P1_E0_to__void_P1_E0_adapter(_FunctionTypes._return_P1_E0<? extends Object, ? super P1> adapted) {
      this.adapted = adapted;
    }

    public void invoke(P1 param1) {
      // The wrapped function's return value is discarded.
      adapted.invoke(param1);
    }
  }
}
