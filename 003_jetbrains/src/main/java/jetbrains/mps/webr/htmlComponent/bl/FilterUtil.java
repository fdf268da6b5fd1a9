/*
 * Paging helpers that move an offset forward or back by a step, clamped to size above and zero
 * below.
 */
package jetbrains.mps.webr.htmlComponent.bl;

public class FilterUtil {
  public static int skip(Integer skip, int size, int step) {
    // A null skip counts as 0; for example, skip 20 with step 10 and size 25 gives 25.
    int s = (skip == null ? 0 : skip) + step;
    if (s < size) {
      return s;
    }

    return size;
  }

  public static int substract(int to, int step) {
    if (to <= step) {
      return 0;
    }

    return to - step;
  }
}
