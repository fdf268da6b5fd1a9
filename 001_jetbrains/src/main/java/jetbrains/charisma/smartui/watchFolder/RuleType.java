/*
 * Defines the kinds of watch rule as bit flags packed into one int mask, each with localized name
 * and description keys and a flag telling whether the rule sends notifications. Callers build and
 * test a stored mask through set, toggle and is on a constant. The static helpers choose subsets
 * of the constants, filtering first on isNotify and then removing fixed members. The tags subset
 * is folded into one combined mask that is computed once and cached in a static field.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.ArrayList;
import java.util.Arrays;

import jetbrains.exodus.util.ByteUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum RuleType {
    /**
     * Each single-bit constant's mask is 1 shifted left by its number, from 2 for bit 1 up to 1024
     * for bit 10. NOTIFY_ON_ISSUE_UPDATE_OR_RESOLVE sets bits 2 and 3, giving mask 4 | 8 = 12, so
     * it overlaps NOTIFY_ON_ISSUE_UPDATE and NOTIFY_ON_ISSUE_RESOLVE.
     */
    NOTIFY_ON_NEW_ISSUE(1, "rule_type.on_issue_created", "Rule.Notify_me_on_new_issue_creation", true), NOTIFY_ON_ISSUE_UPDATE(2, "rule_type.on_issue_updated", "Rule.Notify_me_on_issue_update_includes_issue_resolution", true), NOTIFY_ON_ISSUE_RESOLVE(3, "rule_type.on_issue_resolved", "Rule.Notify_me_on_issue_resolve", true), NOTIFY_ON_ISSUE_UPDATE_OR_RESOLVE(2, 3, "rule_type.on_issue_updated_or_resolved", "Rule.Notify_me_on_issue_update_or_resolve", false), NOTIFY_ON_COMMENT_POST(4, "rule_type.on_comment_posted", "Rule.Notify_me_on_comment_post", true), NOTIFY_ON_VOTE(5, "rule_type.on_issue_voted", "Rule.Notify_me_on_issue_vote_unvote", true), UNTAG_ON_RESOLVE(6, "rule_type.Untag_on_resolve", "Rule.Remove_tag_from_the_issue_when_issue_is_resolved", false), NOTIFY_ON_TAG(7, "rule_type.on_issue_tagged", "Rule.Notify_me_on_issue_tagged_with_this_tag", true), NOTIFY_ON_UNTAG(8, "rule_type.on_issue_untagged", "Rule.Notify_me_on_issue_untagged_with_this_tag", true), PINNED(9, "rule_type.Pinned", "Rule.Show_tag_saved_search", false), UNPINNED(10, "rule_type.Unpinned", "Rule.Show_tag_saved_search", false);

    /**
     * Cache for getTagsRuleMask, where -1 means not yet computed. This works because the real
     * combined mask is never -1.
     */
    private static int TAGS_RULE_MASK = -1;

    private int mask;
    private String nameLocalizationId;
    private String descriptionLocalizationId;
    private boolean notify;

    RuleType(int bit, String nameLocalizationId, String descriptionLocalizationId, boolean notify) {
        this(1 << bit, nameLocalizationId, notify, descriptionLocalizationId);
    }

    RuleType(int bit0, int bit1, String nameLocalizationId, String descriptionLocalizationId, boolean notify) {
        this(ByteUtil.or(1 << bit0, 1 << bit1), nameLocalizationId, notify, descriptionLocalizationId);
    }

    /**
     * The parameters are ordered (int, String, boolean, String) so that this canonical constructor
     * has a different signature from the single-bit one, which takes (int, String, String,
     * boolean). Otherwise the two could not coexist.
     */
    RuleType(int mask, String nameLocalizationId, boolean notify, String descriptionLocalizationId) {
        this.mask = mask;
        this.nameLocalizationId = nameLocalizationId;
        this.descriptionLocalizationId = descriptionLocalizationId;
        this.notify = notify;
    }

    /**
     * Turning a rule on ORs in all of its bits. Turning it off ANDs the mask with the complement
     * of the rule's bits. For example, switching NOTIFY_ON_ISSUE_UPDATE (4) off in 12 leaves 8.
     */
    public int set(int bitmask, boolean on) {
        if (on) {
            return ByteUtil.or(bitmask, mask);
        } else {
            return ByteUtil.and(bitmask, ByteUtil.xor(mask, -1));
        }
    }

    /**
     * Flips every bit of the rule, so toggling the combined update-or-resolve rule (12) on 4 gives
     * 8.
     */
    public int toggle(int bitmask) {
        return ByteUtil.xor(bitmask, mask);
    }

    /**
     * True if any of the rule's bits is set. For the two-bit rule, a mask holding only the update
     * bit already counts as on.
     */
    public boolean is(int bitmask) {
        return ByteUtil.and(bitmask, mask) != 0;
    }

    public String getName() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(nameLocalizationId);
    }

    public String getDescription() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(descriptionLocalizationId);
    }

    public boolean isNotify() {
        return notify;
    }

    public static Iterable<RuleType> getRuleTypes() {
        return Arrays.asList(RuleType.values());
    }

    /**
     * Keeps the notifying rules except the two tag rules: NOTIFY_ON_NEW_ISSUE,
     * NOTIFY_ON_ISSUE_UPDATE, NOTIFY_ON_ISSUE_RESOLVE, NOTIFY_ON_COMMENT_POST and NOTIFY_ON_VOTE.
     */
    public static Iterable<RuleType> getSavedSearchesRuleTypes() {
        return Sequence.fromIterable(getRuleTypes()).where(new IWhereFilter<RuleType>() {
            public boolean accept(RuleType it) {
                return it.isNotify();
            }
        }).subtract(ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<RuleType>(), RuleType.NOTIFY_ON_TAG, RuleType.NOTIFY_ON_UNTAG)));
    }

    /**
     * Keeps the notifying rules except new-issue creation, leaving the update, resolve, comment,
     * vote, tag and untag rules.
     */
    public static Iterable<RuleType> getTagsRuleTypes() {
        return Sequence.fromIterable(getRuleTypes()).where(new IWhereFilter<RuleType>() {
            public boolean accept(RuleType it) {
                return it.isNotify();
            }
        }).subtract(Sequence.fromIterable(Sequence.<RuleType>singleton(RuleType.NOTIFY_ON_NEW_ISSUE)));
    }

    /**
     * ORs together the masks of getTagsRuleTypes: 4+8+16+32+128+256 = 444. The result is stored in
     * TAGS_RULE_MASK so later calls skip the loop.
     */
    public static int getTagsRuleMask() {
        int res = TAGS_RULE_MASK;
        if (res == -1) {
            res = 0;
            for (RuleType tagRules : Sequence.fromIterable(getTagsRuleTypes())) {
                res |= tagRules.mask;
            }
            TAGS_RULE_MASK = res;
        }
        return res;
    }

    /**
     * Adds the PINNED bit (512) to the tags mask, giving 444 | 512 = 956.
     */
    public static int getTagsRuleMaskWithPin() {
        return PINNED.set(getTagsRuleMask(), true);
    }

    public static int getMaskWithPin() {
        return PINNED.mask;
    }
}
