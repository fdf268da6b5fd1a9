/*
 * Defines six alias flags, each owning one bit of an int mask and one letter code, and converts
 * flag arrays, masks and letter strings into one another.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public enum AliasFlag {
  SORT(1, 's'),
  PRESENTATION(2, 'p'),
  FILTER(3, 'f'),
  VISIBILITY(4, 'v'),
  COMMAND(5, 'c'),   // are used for keyword command
  HAS(6, 'h');

  private final int flag;
  private final char code;

  /**
   * bit is a shift count, so SORT gets 1 << 1 = 2 and HAS gets 1 << 6 = 64. Bit 0 is not used by
   * any constant.
   */
  private AliasFlag(int bit, char code) {
    flag = 1 << bit;
    this.code = code;
  }

  public boolean is(int mask) {
    return (mask & flag) != 0;
  }

  /**
   * A null array or null entries add nothing. For example, SORT and FILTER give 2 | 8 = 10.
   */
  public static int toMask(AliasFlag... flags) {
    if (flags == null) {
      return 0;
    }
    int res = 0;
    for (AliasFlag flag : flags) {
      res |= (flag != null ? flag.flag : 0);
    }
    return res;
  }

  /**
   * Results follow declaration order, not the order of the letters, and a repeated letter adds its
   * flag once. For example, "ps" gives [SORT, PRESENTATION], and unknown letters are skipped.
   */
  public static AliasFlag[] decodeFromString(String flags) {
    List<AliasFlag> res = ListSequence.fromList(new ArrayList<AliasFlag>());
    if (flags != null && flags.length() > 0) {
      for (AliasFlag flag : values()) {
        if (flags.indexOf(flag.code) != -1) {
          ListSequence.fromList(res).addElement(flag);
        }
      }
    }
    return ListSequence.fromList(res).toGenericArray(AliasFlag.class);
  }

  /**
   * Mask 10 decodes to [SORT, FILTER]. Bits outside the six flags are ignored.
   */
  public static AliasFlag[] decodeFromMask(int mask) {
    List<AliasFlag> res = ListSequence.fromList(new ArrayList<AliasFlag>());
    for (AliasFlag flag : values()) {
      if ((mask & flag.flag) != 0) {
        ListSequence.fromList(res).addElement(flag);
      }
    }
    return ListSequence.fromList(res).toGenericArray(AliasFlag.class);
  }
}
