// Stand-in for the entity store library: bit operations on int masks.
package jetbrains.exodus.util;

public class ByteUtil {
  private ByteUtil() {
  }

  public static int and(int a, int b) {
    return a & b;
  }

  public static int or(int a, int b) {
    return a | b;
  }

  public static int xor(int a, int b) {
    return a ^ b;
  }
}
