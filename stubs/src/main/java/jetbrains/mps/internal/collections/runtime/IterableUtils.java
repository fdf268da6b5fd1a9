// Stand-in for the code generator's collections runtime (not the original library): joins the elements of an iterable as text.
package jetbrains.mps.internal.collections.runtime;

public final class IterableUtils {
  private IterableUtils() {
  }
  public static String join(Iterable<?> iterable, String separator) {
    StringBuilder sb = new StringBuilder();
    if (iterable != null) {
      String sep = "";
      for (Object o : iterable) {
        sb.append(sep).append(o);
        sep = separator;
      }
    }
    return sb.toString();
  }
}
