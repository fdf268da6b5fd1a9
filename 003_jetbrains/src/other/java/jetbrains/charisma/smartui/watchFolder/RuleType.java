/*
 * Kinds of watch-rule actions, each owning a bit mask that set, toggle and is apply to a stored
 * int. Most types are built from one shifted bit number. NOTIFY_ON_ISSUE_UPDATE_OR_RESOLVE
 * combines the bit numbers of update (2) and resolve (3), so it overlaps both. The notify flag
 * marks the types offered as notifications.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.core.util.ByteUtil;

import java.util.Arrays;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

public enum RuleType {
  NOTIFY_ON_NEW_ISSUE(1, "on issue created", "Notify me on new issue creation", true),
  NOTIFY_ON_ISSUE_UPDATE(2, "on issue updated", "Notify me on issue update (includes issue resolution)", true),
  NOTIFY_ON_ISSUE_RESOLVE(3, "on issue resolved", "Notify me on issue resolve", true),
  /**
   * For this type, is returns true when either the update or the resolve bit is present, and
   * toggle flips both bits at once.
   */
  NOTIFY_ON_ISSUE_UPDATE_OR_RESOLVE(2, 3, "on issue updated or resolved", "Notify me on issue update or resolve", false),
  NOTIFY_ON_COMMENT_POST(4, "on comment posted", "Notify me on comment post", true),
  NOTIFY_ON_VOTE(5, "on issue voted", "Notify me on issue vote/unvote", true),
  UNTAG_ON_RESOLVE(6, "Untag on resolve", "Remove tag from the issue when issue is resolved", false),
  ;

  private int mask;
  private String name;
  private String description;
  private boolean notify;

  /**
   * In this constructor notify comes before description; the other constructors reorder their
   * arguments to call it.
   */
  RuleType(int mask, String name, boolean notify, String description) {
    this.mask = mask;
    this.name = name;
    this.description = description;
    this.notify = notify;
  }

  /**
   * n selects the bit; NOTIFY_ON_VOTE passes 5, so its mask is 1 shifted left by 5.
   */
  RuleType(int n, String name, String description, boolean notify) {
    this(ByteUtil.shiftLeft(1, n), name, notify, description);
  }

  RuleType(int n1, int n2, String name, String description, boolean notify) {
    this(ByteUtil.or(ByteUtil.shiftLeft(1, n1), ByteUtil.shiftLeft(1, n2)), name, notify, description);
  }

  public int set(int set, boolean on) {
    final int result;
    if (on) {
      result = ByteUtil.or(set, this.mask);
    } else {
      // Xor with -1 inverts the mask, so the and clears only this type's bits and leaves the
      // others as they were.
      result = ByteUtil.and(set, ByteUtil.xor(this.mask, -1));
    }
    return result;
  }

  /**
   * For an overlapping type this flips every bit of the mask, even when only one of them was set.
   */
  public int toggle(int x) {
    return ByteUtil.xor(x, this.mask);
  }

  /**
   * True when any bit of the mask is present in x.
   */
  public boolean is(int x) {
    return ByteUtil.and(x, this.mask) != 0;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isNotify() {
    return notify;
  }

  /**
   * Returns every value in declaration order.
   */
  public static Iterable<RuleType> getRuleTypes() {
    return Arrays.asList(values());
  }

  public static Iterable<RuleType> getNotificationRuleTypes() {
    return Sequence.fromIterable(getRuleTypes()).where(new IWhereFilter<RuleType>() {
      public boolean accept(RuleType it) {
        return it.isNotify();
      }
    });
  }
}
