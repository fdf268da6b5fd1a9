// Stand-in for the code generator's runtime (not the original library): tuple values (slots in an array; equal when the same arity holds equal values) and the MultiTuple.from factory.
package jetbrains.mps.baseLanguage.tuples.runtime;

import java.util.Arrays;

public class MultiTuple {
  public static abstract class AbstractTuple {
    protected final Object[] values;

    protected AbstractTuple(int size, Object[] values) {
      this.values = (values == null ? new Object[size] : Arrays.copyOf(values, size));
    }

    @SuppressWarnings("unchecked")
    protected <T> T slot(int i) {
      return (T) values[i];
    }

    protected <T> T slot(int i, T value) {
      values[i] = value;
      return value;
    }

    protected AbstractTuple copySlots(AbstractTuple from) {
      System.arraycopy(from.values, 0, values, 0, values.length);
      return this;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof AbstractTuple && Arrays.equals(values, ((AbstractTuple) o).values);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("(");
      for (int i = 0; i < values.length; i++) {
        sb.append(i == 0 ? "" : ", ").append(values[i]);
      }
      return sb.append(")").toString();
    }
  }

  public static class _2<T0, T1> extends AbstractTuple implements Tuples._2<T0, T1> {
    public _2() {
      super(2, null);
    }

    public _2(T0 t0, T1 t1) {
      super(2, new Object[]{t0, t1});
    }

    public _2(Object[] values) {
      super(2, values);
    }

    public T0 _0() {
      return this.<T0>slot(0);
    }

    public T0 _0(T0 value) {
      return slot(0, value);
    }

    public T1 _1() {
      return this.<T1>slot(1);
    }

    public T1 _1(T1 value) {
      return slot(1, value);
    }

    public _2<T0, T1> assign(Tuples._2<? extends T0, ? extends T1> from) {
      if (from instanceof AbstractTuple) {
        copySlots((AbstractTuple) from);
      } else {
        _0(from._0());
        _1(from._1());
      }
      return this;
    }
  }

  public static class _3<T0, T1, T2> extends AbstractTuple implements Tuples._3<T0, T1, T2> {
    public _3() {
      super(3, null);
    }

    public _3(T0 t0, T1 t1, T2 t2) {
      super(3, new Object[]{t0, t1, t2});
    }

    public _3(Object[] values) {
      super(3, values);
    }

    public T0 _0() {
      return this.<T0>slot(0);
    }

    public T0 _0(T0 value) {
      return slot(0, value);
    }

    public T1 _1() {
      return this.<T1>slot(1);
    }

    public T1 _1(T1 value) {
      return slot(1, value);
    }

    public T2 _2() {
      return this.<T2>slot(2);
    }

    public T2 _2(T2 value) {
      return slot(2, value);
    }

    public _3<T0, T1, T2> assign(Tuples._3<? extends T0, ? extends T1, ? extends T2> from) {
      if (from instanceof AbstractTuple) {
        copySlots((AbstractTuple) from);
      } else {
        _0(from._0());
        _1(from._1());
        _2(from._2());
      }
      return this;
    }
  }

  public static class _4<T0, T1, T2, T3> extends AbstractTuple implements Tuples._4<T0, T1, T2, T3> {
    public _4() {
      super(4, null);
    }

    public _4(T0 t0, T1 t1, T2 t2, T3 t3) {
      super(4, new Object[]{t0, t1, t2, t3});
    }

    public _4(Object[] values) {
      super(4, values);
    }

    public T0 _0() {
      return this.<T0>slot(0);
    }

    public T0 _0(T0 value) {
      return slot(0, value);
    }

    public T1 _1() {
      return this.<T1>slot(1);
    }

    public T1 _1(T1 value) {
      return slot(1, value);
    }

    public T2 _2() {
      return this.<T2>slot(2);
    }

    public T2 _2(T2 value) {
      return slot(2, value);
    }

    public T3 _3() {
      return this.<T3>slot(3);
    }

    public T3 _3(T3 value) {
      return slot(3, value);
    }

    public _4<T0, T1, T2, T3> assign(Tuples._4<? extends T0, ? extends T1, ? extends T2, ? extends T3> from) {
      if (from instanceof AbstractTuple) {
        copySlots((AbstractTuple) from);
      } else {
        _0(from._0());
        _1(from._1());
        _2(from._2());
        _3(from._3());
      }
      return this;
    }
  }

  public static class _5<T0, T1, T2, T3, T4> extends AbstractTuple implements Tuples._5<T0, T1, T2, T3, T4> {
    public _5() {
      super(5, null);
    }

    public _5(T0 t0, T1 t1, T2 t2, T3 t3, T4 t4) {
      super(5, new Object[]{t0, t1, t2, t3, t4});
    }

    public _5(Object[] values) {
      super(5, values);
    }

    public T0 _0() {
      return this.<T0>slot(0);
    }

    public T0 _0(T0 value) {
      return slot(0, value);
    }

    public T1 _1() {
      return this.<T1>slot(1);
    }

    public T1 _1(T1 value) {
      return slot(1, value);
    }

    public T2 _2() {
      return this.<T2>slot(2);
    }

    public T2 _2(T2 value) {
      return slot(2, value);
    }

    public T3 _3() {
      return this.<T3>slot(3);
    }

    public T3 _3(T3 value) {
      return slot(3, value);
    }

    public T4 _4() {
      return this.<T4>slot(4);
    }

    public T4 _4(T4 value) {
      return slot(4, value);
    }

    public _5<T0, T1, T2, T3, T4> assign(Tuples._5<? extends T0, ? extends T1, ? extends T2, ? extends T3, ? extends T4> from) {
      if (from instanceof AbstractTuple) {
        copySlots((AbstractTuple) from);
      } else {
        _0(from._0());
        _1(from._1());
        _2(from._2());
        _3(from._3());
        _4(from._4());
      }
      return this;
    }
  }

  public static class _8<T0, T1, T2, T3, T4, T5, T6, T7> extends AbstractTuple implements Tuples._8<T0, T1, T2, T3, T4, T5, T6, T7> {
    public _8() {
      super(8, null);
    }

    public _8(T0 t0, T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7) {
      super(8, new Object[]{t0, t1, t2, t3, t4, t5, t6, t7});
    }

    public _8(Object[] values) {
      super(8, values);
    }

    public T0 _0() {
      return this.<T0>slot(0);
    }

    public T0 _0(T0 value) {
      return slot(0, value);
    }

    public T1 _1() {
      return this.<T1>slot(1);
    }

    public T1 _1(T1 value) {
      return slot(1, value);
    }

    public T2 _2() {
      return this.<T2>slot(2);
    }

    public T2 _2(T2 value) {
      return slot(2, value);
    }

    public T3 _3() {
      return this.<T3>slot(3);
    }

    public T3 _3(T3 value) {
      return slot(3, value);
    }

    public T4 _4() {
      return this.<T4>slot(4);
    }

    public T4 _4(T4 value) {
      return slot(4, value);
    }

    public T5 _5() {
      return this.<T5>slot(5);
    }

    public T5 _5(T5 value) {
      return slot(5, value);
    }

    public T6 _6() {
      return this.<T6>slot(6);
    }

    public T6 _6(T6 value) {
      return slot(6, value);
    }

    public T7 _7() {
      return this.<T7>slot(7);
    }

    public T7 _7(T7 value) {
      return slot(7, value);
    }

    public _8<T0, T1, T2, T3, T4, T5, T6, T7> assign(Tuples._8<? extends T0, ? extends T1, ? extends T2, ? extends T3, ? extends T4, ? extends T5, ? extends T6, ? extends T7> from) {
      if (from instanceof AbstractTuple) {
        copySlots((AbstractTuple) from);
      } else {
        _0(from._0());
        _1(from._1());
        _2(from._2());
        _3(from._3());
        _4(from._4());
        _5(from._5());
        _6(from._6());
        _7(from._7());
      }
      return this;
    }
  }

  /**
   * A pair with both slots null, to be filled by assign.
   */
  public static <T0, T1> Tuples._2<T0, T1> empty2() {
    return new MultiTuple._2<T0, T1>();
  }

  public static <T0, T1> Tuples._2<T0, T1> from(T0 t0, T1 t1) {
    return new MultiTuple._2<T0, T1>(t0, t1);
  }

  public static <T0, T1, T2> Tuples._3<T0, T1, T2> from(T0 t0, T1 t1, T2 t2) {
    return new MultiTuple._3<T0, T1, T2>(t0, t1, t2);
  }

  public static <T0, T1, T2, T3> Tuples._4<T0, T1, T2, T3> from(T0 t0, T1 t1, T2 t2, T3 t3) {
    return new MultiTuple._4<T0, T1, T2, T3>(t0, t1, t2, t3);
  }

  public static <T0, T1, T2, T3, T4> Tuples._5<T0, T1, T2, T3, T4> from(T0 t0, T1 t1, T2 t2, T3 t3, T4 t4) {
    return new MultiTuple._5<T0, T1, T2, T3, T4>(t0, t1, t2, t3, t4);
  }

  public static <T0, T1, T2, T3, T4, T5, T6, T7> Tuples._8<T0, T1, T2, T3, T4, T5, T6, T7> from(T0 t0, T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7) {
    return new MultiTuple._8<T0, T1, T2, T3, T4, T5, T6, T7>(t0, t1, t2, t3, t4, t5, t6, t7);
  }
}
