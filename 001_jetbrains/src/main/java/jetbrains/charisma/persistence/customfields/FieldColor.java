/*
 * Pairs two strings on the tuple runtime: foreground at index 0 and background at index 1.
 */
package jetbrains.charisma.persistence.customfields;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

/**
 * 2 field color values
 * 1 foreground color (fg)
 * 1 background color (bg)
 */
public class FieldColor extends MultiTuple._2<String, String> {
  public FieldColor () {
    super();
  }

  public FieldColor (String fg, String bg) {
    super(new Object[]{fg, bg});
  }

  /**
   * Sets the foreground through _0 and returns what _0 returns; bg(String) does the same for the
   * background with _1.
   */
  public String fg(String fg) {
    return super._0(fg);
  }

  public String bg(String bg) {
    return super._1(bg);
  }

  public String fg() {
    return super._0();
  }

  public String bg() {
    return super._1();
  }

  /**
   * Copies both values from another pair and casts the result back to FieldColor.
   */
  public FieldColor assignFrom(Tuples._2<String, String> from) {
    return (FieldColor)super.assign(from);
  }
}
