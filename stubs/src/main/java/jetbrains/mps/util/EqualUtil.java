// Stand-in for the language workbench (not the original): null-safe equality.
package jetbrains.mps.util;

public class EqualUtil {
  public static boolean equals(Object a, Object b) {
    return (a == null ? b == null : a.equals(b));
  }
}
