/*
 * Adapts a one-argument function that returns a value to the void one-argument function type.
 * invoke calls the wrapped function with the same argument and discards its result.
 */
package jetbrains.charisma.installation;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class _Adapters {
  public static class _return_P1_E0_to__void_P1_E0_adapter<P1 extends Object> implements _FunctionTypes._void_P1_E0<P1> {
    private _FunctionTypes._return_P1_E0<? extends Object, ? super P1> adapted;

    public _return_P1_E0_to__void_P1_E0_adapter(_FunctionTypes._return_P1_E0<? extends Object, ? super P1> adapted) {
      this.adapted = adapted;
    }
    @Override
    public void invoke(P1 p1) {
      adapted.invoke(p1);
    }
  }
}
