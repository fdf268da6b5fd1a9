// Stand-in for the code generator's runtime (not the original library): the function types that
// generated closures implement, named _return|_void, _P<number of parameters>, _E<number of exceptions>.
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
  public interface _return_P0_E0<R> {
    R invoke();
  }

  public interface _return_P1_E0<R, P0> {
    R invoke(P0 p0);
  }

  public interface _return_P2_E0<R, P0, P1> {
    R invoke(P0 p0, P1 p1);
  }

  public interface _return_P3_E0<R, P0, P1, P2> {
    R invoke(P0 p0, P1 p1, P2 p2);
  }

  public interface _return_P4_E0<R, P0, P1, P2, P3> {
    R invoke(P0 p0, P1 p1, P2 p2, P3 p3);
  }

  public interface _void_P0_E0 {
    void invoke();
  }

  public interface _void_P0_E1<E0 extends Throwable> {
    void invoke() throws E0;
  }

  public interface _void_P1_E0<P0> {
    void invoke(P0 p0);
  }

  public interface _void_P2_E0<P0, P1> {
    void invoke(P0 p0, P1 p1);
  }

  public interface _void_P3_E0<P0, P1, P2> {
    void invoke(P0 p0, P1 p1, P2 p2);
  }
}
