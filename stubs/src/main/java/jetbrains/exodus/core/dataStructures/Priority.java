// Stand-in for the entity store library: job priorities (higher runs first).
package jetbrains.exodus.core.dataStructures;

public final class Priority implements Comparable<Priority> {
  public static final Priority lowest = new Priority(-2);
  public static final Priority below_normal = new Priority(-1);
  public static final Priority normal = new Priority(0);
  public static final Priority above_normal = new Priority(1);
  public static final Priority highest = new Priority(2);

  private final int value;

  private Priority(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public int compareTo(Priority o) {
    return value < o.value ? -1 : (value == o.value ? 0 : 1);
  }
}
