/*
 * Keeps one newest-first list of the user's recent commands per session, as suggestions. The list
 * is loaded once from the profile's RecentCommand entities and then updated in memory together
 * with the database. getSuggests and check read under the read lock, and updateMemory writes under
 * the write lock. The database write happens after the lock is released. Suggestions are the saved
 * commands that start with the text before the cursor, headed by a separator.
 */
package jetbrains.charisma.smartui.commands;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;

public class RecentCommandsCache implements Serializable {
  /**
   * The same limit also caps the stored entities in RecentCommandImpl. It is a mutable static.
   */
  public static int MAX_SAVED_COMMANDS = 10;
  private ReentrantReadWriteLock lock;
  private List<SuggestItem> commands;
  private SuggestItem separator;

  private RecentCommandsCache(Entity user) {
    this.lock = new ReentrantReadWriteLock();
    // Index 0 holds the newest command and the last element the oldest.
    this.commands = ListSequence.fromList(new LinkedList<SuggestItem>());
    this.separator = new SuggestItemSeparator("Recent Commands");
    init(user);
  }

  private void init(Entity user) {
    // Sorted by recentExecution in descending order, so the list starts newest-first, the same
    // order updateMemory keeps.
    for (Entity rc : Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "recentCommands"), "RecentCommand", new SortByProperty(null, "recentExecution", false)))) {
      // Loaded entries use the gmailLikeWithPreposition format in the user's time zone, while
      // updateMemory writes "at " followed by the gmailLike format.
      ListSequence.fromList(commands).addElement(new Suggestion(PrimitiveAssociationSemantics.get(rc, "command", String.class, null), DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(rc, "recentExecution", null), ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getTimeZone(user)), DateFormats.INSTANCE.getFormatter("gmailLikeWithPreposition"), null), 0, 0, 0, 0, SuggestionType.CATEGORY_VALUE));
    }
  }

  public String getLastCommand() {
    // The first element is the most recent command; with an empty list the result is null.
    return ListSequence.fromList(commands).isEmpty() ? null : ListSequence.fromList(commands).first().getOption();
  }

  public Iterable<SuggestItem> getSuggests(final String command, final int cursorPos) {
    // Only the text up to the cursor is matched, ignoring case. For example, "assignee me" with
    // cursorPos 3 matches saved commands that start with "ass".
    final String commandToCursor = StringUtils.substring(command, 0, cursorPos).toLowerCase();
    ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
    try {
      lock.lock();
      List<SuggestItem> res = ListSequence.fromList(new LinkedList<SuggestItem>());
      ListSequence.fromList(res).addSequence(ListSequence.fromList(commands).where(new IWhereFilter<SuggestItem>() {
        public boolean accept(SuggestItem it) {
          return it.getOption().toLowerCase().startsWith(commandToCursor);
        }
      }).select(new ISelector<SuggestItem, Suggestion>() {
        public Suggestion select(SuggestItem it) {
          // The new Suggestion gets this call's positions: completion runs to the end of the whole
          // command, matching stops at the cursor, and a space is added after it.
          Suggestion suggestion = new Suggestion(((Suggestion) it));
          suggestion.setCompletionEnd(command.length());
          suggestion.setMatchingEnd(cursorPos);
          suggestion.setSuffix(" ");
          return suggestion;
        }
      }));
      // The separator is added only when something matched, so no matches give an empty result.
      if (ListSequence.fromList(res).isNotEmpty()) {
        ListSequence.fromList(res).insertElement(0, separator);
      }
      return res;
    } finally {
      lock.unlock();
    }
  }

  public void commandExecuted(Entity user, String command) {
    // Trimming first means surrounding spaces cannot make a repeat look new. A command already in
    // the list returns here, so running it again changes neither the list order nor the stored
    // entity.
    command = command == null ? null : command.trim();
    if (!(check(command))) {
      return;
    }
    ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
    try {
      lock.lock();
      updateMemory(command);
    } finally {
      lock.unlock();
    }
    // The database is updated only after the write lock is released.
    updateDb(user, command);
  }

  private boolean check(final String command) {
    if (isNullOrEmpty(command == null ? null : command.trim())) {
      return false;
    }
    ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
    try {
      lock.lock();
      // True when no stored option equals the command, ignoring case.
      return ListSequence.fromList(commands).where(new IWhereFilter<SuggestItem>() {
        public boolean accept(SuggestItem it) {
          return it.getOption().equalsIgnoreCase(command);
        }
      }).isEmpty();
    } finally {
      lock.unlock();
    }
  }

  private void updateMemory(String command) {
    // The time zone comes from the current resident, not from the user passed to commandExecuted.
    String descr = "at " + DateTimeOperations.print(DateTimeOperations.convert(Long.valueOf(System.currentTimeMillis()), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("gmailLike"), null);
    Suggestion s;
    // At the limit, the last, oldest suggestion gets the new text and time and moves to the front.
    // For example, with 10 stored, an eleventh distinct command takes the oldest one's place.
    if (ListSequence.fromList(commands).count() >= MAX_SAVED_COMMANDS) {
      s = (Suggestion) ListSequence.fromList(commands).last();
      s.setOption(command);
      s.setDescription(descr);
      ListSequence.fromList(commands).removeLastElement();
    } else {
      s = new Suggestion(command, descr, 0, 0, 0, 0, SuggestionType.CATEGORY_VALUE);
    }
    ListSequence.fromList(commands).insertElement(0, s);
  }

  private void updateDb(Entity user, String command) {
    RecentCommandImpl.commandExecuted(user, command);
  }

  public static RecentCommandsCache get(Entity user) {
    // Returns null outside request processing, so callers must allow for a missing cache.
    if (!(BaseApplication.isInsideRequestProcessing())) {
      return null;
    }
    // A cache is built and put into the session only when the field is empty. The value stored in
    // the session is then read back and returned.
    if ((RecentCommandsCache) BaseApplication.getSessionField("recentCommandsCache", true) == null) {
      synchronized (BaseApplication.getRequest().getSession()) {
        BaseApplication.setSessionField("recentCommandsCache", new RecentCommandsCache(user), true);
      }
    }
    return (RecentCommandsCache) BaseApplication.getSessionField("recentCommandsCache", true);
  }

  @Deprecated
  public static RecentCommandsCache getForTesting(Entity user) {
    // Builds a fresh cache from the user's stored commands without using the session.
    return new RecentCommandsCache(user);
  }

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.length() == 0;
  }

}
