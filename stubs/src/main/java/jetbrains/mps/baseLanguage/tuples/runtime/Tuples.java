// Stand-in for the code generator's runtime (not the original library): tuple types; _i() reads slot i, _i(value) writes it and returns the value, assign copies all slots.
package jetbrains.mps.baseLanguage.tuples.runtime;

public class Tuples {
  public interface _2<T0, T1> {
    T0 _0();

    T0 _0(T0 value);

    T1 _1();

    T1 _1(T1 value);

    _2<T0, T1> assign(_2<? extends T0, ? extends T1> from);
  }

  public interface _3<T0, T1, T2> {
    T0 _0();

    T0 _0(T0 value);

    T1 _1();

    T1 _1(T1 value);

    T2 _2();

    T2 _2(T2 value);

    _3<T0, T1, T2> assign(_3<? extends T0, ? extends T1, ? extends T2> from);
  }

  public interface _4<T0, T1, T2, T3> {
    T0 _0();

    T0 _0(T0 value);

    T1 _1();

    T1 _1(T1 value);

    T2 _2();

    T2 _2(T2 value);

    T3 _3();

    T3 _3(T3 value);

    _4<T0, T1, T2, T3> assign(_4<? extends T0, ? extends T1, ? extends T2, ? extends T3> from);
  }

  public interface _5<T0, T1, T2, T3, T4> {
    T0 _0();

    T0 _0(T0 value);

    T1 _1();

    T1 _1(T1 value);

    T2 _2();

    T2 _2(T2 value);

    T3 _3();

    T3 _3(T3 value);

    T4 _4();

    T4 _4(T4 value);

    _5<T0, T1, T2, T3, T4> assign(_5<? extends T0, ? extends T1, ? extends T2, ? extends T3, ? extends T4> from);
  }

  public interface _8<T0, T1, T2, T3, T4, T5, T6, T7> {
    T0 _0();

    T0 _0(T0 value);

    T1 _1();

    T1 _1(T1 value);

    T2 _2();

    T2 _2(T2 value);

    T3 _3();

    T3 _3(T3 value);

    T4 _4();

    T4 _4(T4 value);

    T5 _5();

    T5 _5(T5 value);

    T6 _6();

    T6 _6(T6 value);

    T7 _7();

    T7 _7(T7 value);

    _8<T0, T1, T2, T3, T4, T5, T6, T7> assign(_8<? extends T0, ? extends T1, ? extends T2, ? extends T3, ? extends T4, ? extends T5, ? extends T6, ? extends T7> from);
  }
}
