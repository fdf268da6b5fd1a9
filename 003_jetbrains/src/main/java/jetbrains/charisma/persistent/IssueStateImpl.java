/*
 * Keeps twelve issue-state constants as stored IssueState entities and offers lookups and issue
 * filters built on them. run registers the instance under "IssueState" and calls init. For each
 * constant, init looks the entity up by its stored constant name and either creates it with
 * constructor or rewrites its name and ordinal with updateConstructor, then builds the resolved
 * lists. The static fields are shared by all callers and hold values only after init, which redoes
 * the work when SUBMITTED's store is not the current transientEntityStore bean.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueStateImpl extends BasePersistentClassImpl {
  /**
   * Handles to the stored constants; null until init assigns them, and set back to null by
   * initedForCurrentStore when the store no longer matches.
   */
  public static Entity SUBMITTED;
  public static Entity OPEN;
  public static Entity IN_PROGRESS;
  public static Entity CANT_REPRODUCE;
  public static Entity DUPLICATE;
  public static Entity FIXED;
  public static Entity WONT_FIX;
  public static Entity TO_BE_DISCUSSED;
  public static Entity REOPENED;
  public static Entity INCOMPLETE;
  public static Entity OBSOLETE;
  public static Entity VERIFIED;
  /**
   * The seven states counted as resolved: DUPLICATE, FIXED, WONT_FIX, OBSOLETE, CANT_REPRODUCE,
   * INCOMPLETE and VERIFIED; rebuilt at the end of every full init.
   */
  private static List<Entity> RESOLVED;
  /**
   * Only FIXED and VERIFIED; read by filterResolvedFixed.
   */
  private static List<Entity> RESOLVED_FIXED;
  private static boolean INITED = false;

  protected static Log log = LogFactory.getLog(IssueStateImpl.class);

  public IssueStateImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("IssueState", this);
    init();
  }

  /**
   * Membership test against RESOLVED, so init must have run first; FIXED gives true and REOPENED
   * false.
   */
  public boolean isResolved(Entity thiz) {
    return QueryOperations.contains(RESOLVED, thiz);
  }

  /**
   * Builds the icon path from the state's name, which must be set: surrounding whitespace is
   * trimmed and each inner space becomes a hyphen, so "In Progress" gives
   * "images/state/In-Progress.png".
   */
  public String getStateIcon(Entity thiz) {
    return "images/state/" + ((String) PrimitiveAssociationSemantics.get(thiz, "name", String.class, null)).trim().replace(' ', '-') + ".png";
  }

  /**
   * Same name transformation without path or extension, e.g. "To be discussed" becomes
   * "To-be-discussed".
   */
  public String getStateClass(Entity thiz) {
    return ((String) PrimitiveAssociationSemantics.get(thiz, "name", String.class, null)).trim().replace(' ', '-');
  }

  /**
   * Uses enumConst when one is given, otherwise creates a new IssueState in the current transient
   * session, so a session must be open. Writes the display name, the ordinal and the constant name
   * that find later searches by.
   */
  private static Entity constructor(String name, byte ordinal, String enumConstName, Entity enumConst) {
    Entity state = (EntityOperations.equals(enumConst, null) ? DnqUtils.getCurrentTransientSession().newEntity("IssueState") : enumConst);
    PrimitiveAssociationSemantics.set(state, "name", name, String.class);
    PrimitiveAssociationSemantics.set(state, "ordinal", Byte.valueOf(ordinal), Byte.class);
    PrimitiveAssociationSemantics.set(state, "__ENUM_CONST_NAME__", enumConstName, String.class);
    return state;
  }

  /**
   * Rewrites only name and ordinal; the constant name stays as is because it is the key the entity
   * was just found by.
   */
  public static void updateConstructor(String name, byte ordinal, Entity state) {
    PrimitiveAssociationSemantics.set(state, "name", name, String.class);
    PrimitiveAssociationSemantics.set(state, "ordinal", Byte.valueOf(ordinal), Byte.class);
  }

  public static void init() {
    // On the first call INITED is false, so the && stops before initedForCurrentStore, which reads
    // SUBMITTED's store and could not do so while SUBMITTED is null.
    if (INITED && initedForCurrentStore()) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [IssueState]");
    }
    initReferencedEnums();

    // Each block below repeats this find-then-create-or-update step, so a later init on an
    // existing store changes display names and ordinals in place. Ordinals are single bytes, e.g.
    // 0x0a is 10 for REOPENED.
    SUBMITTED = find("SUBMITTED");
    if (EntityOperations.equals(SUBMITTED, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [SUBMITTED]");
      }
      SUBMITTED = constructor("Submitted", (byte) 0x01, "SUBMITTED", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [SUBMITTED]");
      }
      updateConstructor("Submitted", (byte) 0x01, SUBMITTED);
    }

    OPEN = find("OPEN");
    if (EntityOperations.equals(OPEN, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [OPEN]");
      }
      OPEN = constructor("Open", (byte) 0x03, "OPEN", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [OPEN]");
      }
      updateConstructor("Open", (byte) 0x03, OPEN);
    }

    IN_PROGRESS = find("IN_PROGRESS");
    if (EntityOperations.equals(IN_PROGRESS, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [IN_PROGRESS]");
      }
      IN_PROGRESS = constructor("In Progress", (byte) 0x04, "IN_PROGRESS", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [IN_PROGRESS]");
      }
      updateConstructor("In Progress", (byte) 0x04, IN_PROGRESS);
    }

    CANT_REPRODUCE = find("CANT_REPRODUCE");
    if (EntityOperations.equals(CANT_REPRODUCE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [CANT_REPRODUCE]");
      }
      CANT_REPRODUCE = constructor("Can't Reproduce", (byte) 0x05, "CANT_REPRODUCE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [CANT_REPRODUCE]");
      }
      updateConstructor("Can't Reproduce", (byte) 0x05, CANT_REPRODUCE);
    }

    DUPLICATE = find("DUPLICATE");
    if (EntityOperations.equals(DUPLICATE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [DUPLICATE]");
      }
      DUPLICATE = constructor("Duplicate", (byte) 0x06, "DUPLICATE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [DUPLICATE]");
      }
      updateConstructor("Duplicate", (byte) 0x06, DUPLICATE);
    }

    FIXED = find("FIXED");
    if (EntityOperations.equals(FIXED, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [FIXED]");
      }
      FIXED = constructor("Fixed", (byte) 0x07, "FIXED", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [FIXED]");
      }
      updateConstructor("Fixed", (byte) 0x07, FIXED);
    }

    WONT_FIX = find("WONT_FIX");
    if (EntityOperations.equals(WONT_FIX, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [WONT_FIX]");
      }
      WONT_FIX = constructor("Won't fix", (byte) 0x08, "WONT_FIX", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [WONT_FIX]");
      }
      updateConstructor("Won't fix", (byte) 0x08, WONT_FIX);
    }

    TO_BE_DISCUSSED = find("TO_BE_DISCUSSED");
    if (EntityOperations.equals(TO_BE_DISCUSSED, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [TO_BE_DISCUSSED]");
      }
      TO_BE_DISCUSSED = constructor("To be discussed", (byte) 0x09, "TO_BE_DISCUSSED", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [TO_BE_DISCUSSED]");
      }
      updateConstructor("To be discussed", (byte) 0x09, TO_BE_DISCUSSED);
    }

    REOPENED = find("REOPENED");
    if (EntityOperations.equals(REOPENED, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [REOPENED]");
      }
      REOPENED = constructor("Reopened", (byte) 0x0a, "REOPENED", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [REOPENED]");
      }
      updateConstructor("Reopened", (byte) 0x0a, REOPENED);
    }

    INCOMPLETE = find("INCOMPLETE");
    if (EntityOperations.equals(INCOMPLETE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [INCOMPLETE]");
      }
      INCOMPLETE = constructor("Incomplete", (byte) 0x0b, "INCOMPLETE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [INCOMPLETE]");
      }
      updateConstructor("Incomplete", (byte) 0x0b, INCOMPLETE);
    }

    OBSOLETE = find("OBSOLETE");
    if (EntityOperations.equals(OBSOLETE, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [OBSOLETE]");
      }
      OBSOLETE = constructor("Obsolete", (byte) 0x0c, "OBSOLETE", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [OBSOLETE]");
      }
      updateConstructor("Obsolete", (byte) 0x0c, OBSOLETE);
    }

    VERIFIED = find("VERIFIED");
    if (EntityOperations.equals(VERIFIED, null)) {
      if (log.isDebugEnabled()) {
        log.debug("Create enum const [VERIFIED]");
      }
      VERIFIED = constructor("Verified", (byte) 0x0d, "VERIFIED", null);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Update enum const [VERIFIED]");
      }
      updateConstructor("Verified", (byte) 0x0d, VERIFIED);
    }

    // Must follow all twelve assignments, since the lists capture the entity references held at
    // this moment.
    initStaticVariables();

    // Stays true from here on; later calls rely on the store comparison to decide whether to
    // rebuild.
    INITED = true;
  }

  private static boolean initedForCurrentStore() {
    // Compares SUBMITTED's store with the transientEntityStore bean by object identity; on a
    // mismatch all twelve constants are cleared so the rest of init repopulates them from the
    // current store.
    final boolean res = ((TransientEntityStore) SUBMITTED.getStore()) == ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    if (!res) {
      SUBMITTED = null;
      OPEN = null;
      IN_PROGRESS = null;
      CANT_REPRODUCE = null;
      DUPLICATE = null;
      FIXED = null;
      WONT_FIX = null;
      TO_BE_DISCUSSED = null;
      REOPENED = null;
      INCOMPLETE = null;
      OBSOLETE = null;
      VERIFIED = null;
    }
    return res;
  }

  private static void initStaticVariables() {
    // Both lists are fresh ArrayLists filled with the current constant references.
    RESOLVED = ListSequence.fromListAndArray(new ArrayList<Entity>(), new Entity[]{DUPLICATE, FIXED, WONT_FIX, OBSOLETE, CANT_REPRODUCE, INCOMPLETE, VERIFIED});
    RESOLVED_FIXED = ListSequence.fromListAndArray(new ArrayList<Entity>(), new Entity[]{FIXED, VERIFIED});
  }

  private static void initReferencedEnums() {
  }

  /**
   * Returns the first IssueState whose __ENUM_CONST_NAME__ equals the argument, or null when there
   * is none, which is what sends init to constructor.
   */
  private static Entity find(String enumConstName) {
    if (log.isDebugEnabled()) {
      log.debug("Look for enum const [" + enumConstName + "]");
    }
    Iterable<Entity> entities = new TreeKeepingEntityIterable(null, "IssueState", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    return (QueryOperations.isEmpty(entities) ? null : QueryOperations.getFirst(entities));
  }

  /**
   * Returns the RESOLVED list itself, not a copy, so callers share it; null before init.
   */
  public static Iterable<Entity> getResolved() {
    return RESOLVED;
  }

  /**
   * All stored IssueState entities minus the seven resolved ones: if only the twelve constants
   * exist, that leaves SUBMITTED, OPEN, IN_PROGRESS, TO_BE_DISCUSSED and REOPENED.
   */
  public static Iterable<Entity> getUnresolved() {
    return QueryOperations.exclude(new TreeKeepingEntityIterable(null, "IssueState", new QueryTree.GetAll()), RESOLVED);
  }

  /**
   * Matches on the display name, not the constant name, so "Fixed" finds FIXED; a null name
   * returns null without running a query.
   */
  public static Entity findState(String name) {
    if (name == null) {
      return null;
    }
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueState", new QueryTree.PropertyEqual("name", name)));
  }

  /**
   * Sorts every IssueState by its ordinal byte, which the selector reads and toComparator turns
   * into a comparator.
   */
  public static Iterable<Entity> getSortedStates() {
    return SortOperations.sort("IssueState", "ordinal", null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity state) {
        return (Byte) PrimitiveAssociationSemantics.get(state, "ordinal", Byte.class, null);
      }
    }), true);
  }

  /**
   * Starts from null, keeps the first per-state query as is and unions each later one onto it,
   * giving the issues from source whose state link is in the chosen set. With resolved true that
   * makes seven queries; if the chosen set is empty the result is null rather than an empty
   * iterable.
   */
  public static Iterable<Entity> filterResolved(Iterable<Entity> source, boolean resolved) {
    Iterable<Entity> issues = null;
    for (Entity state : Sequence.fromIterable((resolved ? getResolved() : getUnresolved()))) {
      Iterable<Entity> stateIssues = new TreeKeepingEntityIterable(source, "Issue", new QueryTree.LinkEqual("state", state));
      issues = (issues != null ? QueryOperations.union(issues, stateIssues) : stateIssues);
    }
    return issues;
  }

  /**
   * Same union pattern over RESOLVED_FIXED, so the result holds the issues from source that are in
   * FIXED or VERIFIED; init must have run.
   */
  public static Iterable<Entity> filterResolvedFixed(Iterable<Entity> source) {
    Iterable<Entity> issues = null;
    for (Entity state : ListSequence.fromList(RESOLVED_FIXED)) {
      Iterable<Entity> stateIssues = new TreeKeepingEntityIterable(source, "Issue", new QueryTree.LinkEqual("state", state));
      issues = (issues != null ? QueryOperations.union(issues, stateIssues) : stateIssues);
    }
    return issues;
  }
}
