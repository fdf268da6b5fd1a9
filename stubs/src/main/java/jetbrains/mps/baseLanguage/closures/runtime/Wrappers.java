// Stand-in for the code generator's runtime (not the original library): mutable boxes that let
// closures write to a local variable of the enclosing method.
package jetbrains.mps.baseLanguage.closures.runtime;

public class Wrappers {
  public static class _T<T> {
    public T value;

    public _T() {
    }

    public _T(T value) {
      this.value = value;
    }
  }

  public static class _int {
    public int value;

    public _int() {
    }

    public _int(int value) {
      this.value = value;
    }
  }

  public static class _long {
    public long value;

    public _long() {
    }

    public _long(long value) {
      this.value = value;
    }
  }

  public static class _float {
    public float value;

    public _float() {
    }

    public _float(float value) {
      this.value = value;
    }
  }

  public static class _boolean {
    public boolean value;

    public _boolean() {
    }

    public _boolean(boolean value) {
      this.value = value;
    }
  }
}
