/*
 * Collects the watch-folder rules (saved searches and tags) that made an issue relevant to one
 * recipient, together with the bitwise OR of their rule masks. add() records a rule and widens the
 * mask, and subreason() narrows to the rules of one rule type. The getters split reasons by folder
 * kind, and writeRules() and toString() render a localized sentence listing the folder names.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.ByteUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CompositeReason {
  /**
   * Backed by a HashSet, so the order in which writeRules() lists folders is not fixed.
   */
  private Set<WatchFolderReason> reasons = SetSequence.fromSet(new HashSet<WatchFolderReason>());
  /**
   * Union of the mask values of the rules passed to add(); subreason() tests a RuleType against
   * it.
   */
  private int mask = 0;

  public CompositeReason() {
  }

  public CompositeReason(WatchFolderReason reason) {
    this();
    SetSequence.fromSet(this.reasons).addElement(reason);
  }

  public void add(Entity rule, String issueId) {
    SetSequence.fromSet(reasons).addElement(new WatchFolderReason(rule, issueId));
    // E.g. a current mask of 0b01 and a rule mask of 0b10 give 0b11.
    mask = ByteUtil.or(mask, (Integer) PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null));
  }

  public void merge(CompositeReason other) {
    SetSequence.fromSet(reasons).addSequence(SetSequence.fromSet(other.reasons));
  }

  public int getMask() {
    return mask;
  }

  public CompositeReason subreason(RuleType type) {
    // Returns null early when the combined mask lacks the type, and also when no single reason has
    // it; otherwise a new CompositeReason holds just the matching reasons.
    if (!type.is(mask)) {
      return null;
    }
    CompositeReason sub = null;
    for (WatchFolderReason wfReason : SetSequence.fromSet(reasons)) {
      if (wfReason.has(type)) {
        if (sub == null) {
          sub = new CompositeReason();
        }
        SetSequence.fromSet(sub.reasons).addElement(wfReason);
      }
    }
    return sub;
  }

  public Iterable<WatchFolderReason> getSavedSearchReasons() {
    return SetSequence.fromSet(reasons).where(new IWhereFilter<WatchFolderReason>() {
      public boolean accept(WatchFolderReason it) {
        return it.isSavedSearch();
      }
    });
  }

  public Iterable<WatchFolderReason> getTagReasons() {
    return SetSequence.fromSet(reasons).where(new IWhereFilter<WatchFolderReason>() {
      public boolean accept(WatchFolderReason it) {
        return it.isTag();
      }
    });
  }

  public Iterable<Entity> getSavedSearches() {
    return SetSequence.fromSet(reasons).where(new IWhereFilter<WatchFolderReason>() {
      public boolean accept(WatchFolderReason it) {
        return it.isSavedSearch();
      }
    }).<Entity>select(new ISelector<WatchFolderReason, Entity>() {
      public Entity select(WatchFolderReason it) {
        return it.getWatchFolder();
      }
    });
  }

  public Iterable<Entity> getTags() {
    return SetSequence.fromSet(reasons).where(new IWhereFilter<WatchFolderReason>() {
      public boolean accept(WatchFolderReason it) {
        return it.isTag();
      }
    }).<Entity>select(new ISelector<WatchFolderReason, Entity>() {
      public Entity select(WatchFolderReason it) {
        return it.getWatchFolder();
      }
    });
  }

  public void writeRules(StringBuilder sb) {
    boolean notFirst = false;
    // cut(1) leaves out the last reason, which is appended after the localized "and"; e.g. folders
    // A, B, C render as "A", "B" then the "and" text then "C", and a single folder renders as just
    // "C".
    for (WatchFolderReason reason : SetSequence.fromSet(this.reasons).cut(1)) {
      if (notFirst) {
        sb.append(", ");
      }
      // Folders without a name fall back to IssueFolderImpl.getNullName().
      sb.append("\"").append((String) PrimitiveAssociationSemantics.get(reason.getWatchFolder(), "name", String.class, IssueFolderImpl.getNullName())).append("\"");
      notFirst = true;
    }
    if (SetSequence.fromSet(this.reasons).count() > 1) {
      sb.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Reason._and", new Object[0]));
    }
    sb.append("\"").append((String) PrimitiveAssociationSemantics.get(SetSequence.fromSet(this.reasons).last().getWatchFolder(), "name", String.class, IssueFolderImpl.getNullName())).append("\"");

  }

  public Iterable<WatchFolderReason> getReasons() {
    return reasons;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Localized preamble followed by the folder list from writeRules().
    sb.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Reason.You_received_this_message_because_you_have_enabled_notifications_for", new Object[0]));
    writeRules(sb);
    return sb.toString();
  }
}
