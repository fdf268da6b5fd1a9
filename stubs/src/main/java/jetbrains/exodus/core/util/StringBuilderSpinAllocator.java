// Stand-in for the entity store library: hands out string builders for short use.
package jetbrains.exodus.core.util;

public class StringBuilderSpinAllocator {
  private StringBuilderSpinAllocator() {
  }

  public static StringBuilder alloc() {
    return new StringBuilder();
  }

  public static void dispose(StringBuilder builder) {
  }
}
