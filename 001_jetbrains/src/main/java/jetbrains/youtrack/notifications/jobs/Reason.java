/*
 * Collects why a user is notified and renders it as text for email or Jabber. A Reason gathers
 * free-text messages, watch rules, and per-watch-folder ViaHandler entries that record whether the
 * match came only through a duplicate issue. union merges one Reason into another in place. The
 * email form lists every tag and saved search, then all messages; the Jabber form shows a single
 * reason.
 */
package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Reason {
  private boolean writeVia = true;
  private Set<String> messages;
  private Set<Entity> rules;
  /**
   * Keyed by the rule's watchFolder, not by the rule, so rules sharing a folder share one
   * ViaHandler.
   */
  private Map<Entity, ViaHandler> viaDuplicate;

  public Reason() {
    init();
  }

  public Reason(String reason) {
    init();
    SetSequence.fromSet(messages).addElement(reason);
  }

  public Reason(Entity watchRule, ViaHandler via) {
    init();
    SetSequence.fromSet(rules).addElement(watchRule);
    // A second rule on the same folder combines with any handler already stored via ViaHandler.or.
    MapSequence.fromMap(viaDuplicate).put(AssociationSemantics.getToOne(watchRule, "watchFolder"), ViaHandler.or(MapSequence.fromMap(viaDuplicate).get(AssociationSemantics.getToOne(watchRule, "watchFolder")), via));
  }

  private void init() {
    messages = SetSequence.fromSet(new HashSet<String>());
    rules = SetSequence.fromSet(new HashSet<Entity>());
    viaDuplicate = MapSequence.fromMap(new HashMap<Entity, ViaHandler>());
  }

  public void add(String reason) {
    SetSequence.fromSet(messages).addElement(reason);
  }

  public void add(Entity rule) {
    SetSequence.fromSet(rules).addElement(rule);
  }

  public void writeRule(StringBuilder sb, Entity rule) {
    // The folder name is HTML-escaped because it is placed inside <b>. A nameless folder prints as
    // "&lt;noname&gt;".
    sb.append("\"<b>").append(escapeHtml((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(rule, "watchFolder"), "name", String.class, "<noname>"))).append("</b>\"");
    // A folder with no stored handler prints no via link.
    ViaHandler viaHandler = MapSequence.fromMap(viaDuplicate).get(AssociationSemantics.getToOne(rule, "watchFolder"));
    sb.append(viaHandler == null ? "" : viaHandler.getViaMessage());
  }

  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':
          out.append("&amp;");
          break;
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '"':
          out.append("&quot;");
          break;
        case '\'':
          out.append("&#39;");
          break;
        default:
          out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * All rules but the last are joined by commas, then the last comes after " and ": folders A, B,
   * C give "A", "B" and "C", each bold and quoted; a single rule prints alone. Order follows the
   * HashSet, so it is not fixed.
   */
  private void writeNames(StringBuilder sb, final Iterable<Entity> rules, boolean hasPrev) {
    if (hasPrev) {
      sb.append("; ");
    }
    boolean notFirst = false;
    for (Entity rule : Sequence.fromIterable(rules).cut(1)) {
      if (notFirst) {
        sb.append(", ");
      }
      writeRule(sb, rule);
      notFirst = true;
    }
    if (QueryOperations.getSize(rules) > 1) {
      sb.append(" and ");
    }
    writeRule(sb, QueryOperations.getLast(rules));
  }

  /**
   * Example: one tag rule and one message M gives: you'd enabled notification for "<b>T</b>" tag;
   * M. Rules whose folder is neither a tag nor a saved search only affect the singular or plural
   * prefix. With nothing collected the result is just ".".
   */
  public String getEmailReason() {
    StringBuilder sb = new StringBuilder("");
    boolean hasPrev = false;
    if (!(QueryOperations.isEmpty(rules))) {
      sb.append((QueryOperations.getSize(rules) == 1 ? "you'd enabled notification for " : "you'd enabled notifications for "));
      Iterable<Entity> tags = SetSequence.fromSet(rules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "watchFolder"), "IssueTag");
        }
      });
      Iterable<Entity> savedSearches = SetSequence.fromSet(rules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "watchFolder"), "SavedQuery");
        }
      });
      if (QueryOperations.getSize(tags) > 0) {
        writeNames(sb, tags, hasPrev);
        sb.append((QueryOperations.getSize(tags) == 1 ? " tag" : " tags"));
        hasPrev = true;
      }
      if (QueryOperations.getSize(savedSearches) > 0) {
        writeNames(sb, savedSearches, hasPrev);
        sb.append((QueryOperations.getSize(savedSearches) == 1 ? " saved search" : " saved searches"));
        hasPrev = true;
      }
    }
    for (String reason : SetSequence.fromSet(messages)) {
      if (hasPrev) {
        sb.append("; ");
      }
      sb.append(reason);
      hasPrev = true;
    }
    return sb.append(".").toString();
  }

  public String getJabberReason() {
    StringBuilder sb = new StringBuilder("");
    final Iterable<Entity> tags = SetSequence.fromSet(rules).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "watchFolder"), "IssueTag");
      }
    });
    final Iterable<Entity> savedSearches = SetSequence.fromSet(rules).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(AssociationSemantics.getToOne(it, "watchFolder"), "SavedQuery");
      }
    });

    // for Jabber we show only one reason
    if (QueryOperations.getSize(savedSearches) > 0) {
      // Saved searches win over tags, and tags over messages.
      writeRule(sb, QueryOperations.getFirst(savedSearches));
      sb.append(" saved search");
    }
    if (sb.length() == 0 && QueryOperations.getSize(tags) > 0) {
      writeRule(sb, QueryOperations.getFirst(tags));
      sb.append(" tag");
    }
    if (sb.length() == 0 && SetSequence.fromSet(messages).count() > 0) {
      sb.append(SetSequence.fromSet(messages).first());
    }
    // Example: one saved search plus two messages prints the saved search followed by ", etc".
    if (SetSequence.fromSet(messages).count() + QueryOperations.getSize(rules) > 1) {
      sb.append(", etc");
    }
    return sb.append(".").toString();
  }

  public void adapt(NotificationHeader header) {
    writeVia = header != CharismaNotificationHeader.ISSUE_NOTICE;
  }

  /**
   * True only if every folder reached this user solely through a duplicate; any own handler
   * returns false, and an empty map returns true.
   */
  public boolean onlyViaDuplicate() {
    for (ViaHandler handler : MapSequence.fromMap(viaDuplicate).values()) {
      if (handler == null || EntityOperations.equals(handler.getVia(), null)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Mutates and returns left; a null left returns right as is. Handlers for the same folder are
   * merged with ViaHandler.or, so an own match on either side makes the merged entry own.
   */
  public static Reason union(final Reason left, final Reason right) {
    if (left == null) {
      return right;
    }
    SetSequence.fromSet(left.messages).addSequence(SetSequence.fromSet(right.messages));
    SetSequence.fromSet(left.rules).addSequence(SetSequence.fromSet(right.rules));
    SetSequence.fromSet(MapSequence.fromMap(right.viaDuplicate).keySet()).visitAll(new IVisitor<Entity>() {
      public void visit(Entity rule) {
        MapSequence.fromMap(left.viaDuplicate).put(rule, ViaHandler.or(MapSequence.fromMap(left.viaDuplicate).get(rule), MapSequence.fromMap(right.viaDuplicate).get(rule)));
      }
    });
    return left;
  }
}
