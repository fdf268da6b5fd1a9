/*
 * Static helpers that tie issues to TeamCity changes. They store a change on an issue only if it
 * is not already there, read and write two notification flags, list the projects mapped to a
 * server, and search the TeamCity REST API for changes in a date window. The search starts from
 * the issue's project and its enabled, accessible build-configuration mappings. For each distinct
 * server it picks a starting change id from stored changes and pages through each build type's
 * changes, collecting ids in a set shared across build types. It then turns the ids into DTOs and
 * filters them by the query text. Results from several servers are concatenated lazily.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.FileChange;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChangeDTO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class TCIntegrationMethods {
  /**
   * Only hasCompleteMatch writes to this log, when a REST lookup fails.
   */
  protected static Log log = LogFactory.getLog(TCIntegrationMethods.class);

  /**
   * Stored changes linked to the issue; shouldAdd narrows this set further for its duplicate
   * checks.
   */
  public static Iterable<Entity> getChanges(Entity _this) {
    return QueryOperations.query(null, "TeamcityChange", new LinkEqual("issue", _this));
  }

  public static void addChange(Entity _this, TeamcityRest rest, Change change) {
    if (shouldAdd(_this, rest, change)) {
      TeamcityChangeImpl.constructor(_this, rest, change, true);
    }
  }

  /**
   * Returns false if a change with the same id from the same server is already stored. Returns
   * true if no stored change from that server has the same display version. Otherwise a version
   * over ten characters counts as a duplicate, and a shorter one is a duplicate only if a stored
   * change also has the same file count and comment. Example: version 1234 with 3 files and a
   * stored 1234 with 2 files gives true, so the change is added.
   */
  private static boolean shouldAdd(Entity _this, TeamcityRest rest, final Change change) {
    Entity server = rest.getTeamcityServer();
    Iterable<Entity> existingChanges = QueryOperations.query(getChanges(_this), "TeamcityChange", new And(new PropertyEqual("id", change.id), new LinkEqual("server", server)));
    if (!(QueryOperations.isEmpty(existingChanges))) {
      return false;
    }
    String version = change.displayVersion;
    Iterable<Entity> withIdenticalVersion = QueryOperations.query(getChanges(_this), "TeamcityChange", new And(new LinkEqual("server", server), new PropertyEqual("version", version)));
    if (QueryOperations.isEmpty(withIdenticalVersion)) {
      return true;
    }
    if (version.length() > 10) {
      return false;
    }
    // A missing file list counts as zero files, which matches stored changes saved with zero
    // files.
    int filesCount = (change.fileChanges != null && change.fileChanges.files != null ? change.fileChanges.files.size() : 0);

    // The comment is a blob, which a property query never matches, so it is compared in memory.
    return Sequence.fromIterable(QueryOperations.query(withIdenticalVersion, "TeamcityChange", new PropertyEqual("files", filesCount))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return equalsNullSafe(PrimitiveAssociationSemantics.getBlobAsString(it, "comment"), change.comment);
      }
    }).isEmpty();
  }

  /**
   * True when some other change has an equal comment and every file name in it also appears in the
   * new change. For example, new files {a, b} and other files {a} match. Any failure while
   * fetching or comparing is logged and gives false.
   */
  private static boolean hasCompleteMatch(Entity _this, final TeamcityRest rest, final Change newChange, Iterable<Long> otherChageIds) {
    final Iterable<String> newFileNames = Sequence.fromIterable(newChange.fileChanges.files).select(new ISelector<FileChange, String>() {
      public String select(FileChange fileInfo) {
        return fileInfo.fileName;
      }
    });
    try {
      for (long id : Sequence.fromIterable(otherChageIds)) {
        final Change change = rest.getChange(id);
        if (notEqualsNullSafe(change.comment, newChange.comment) || !(Sequence.fromIterable(change.fileChanges.files).select(new ISelector<FileChange, String>() {
          public String select(FileChange fileInfo) {
            return fileInfo.fileName;
          }
        }).subtract(Sequence.fromIterable(newFileNames)).isEmpty())) {
          continue;
        }
        return true;
      }

    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Error while searching for change's complete match. " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
        log.debug("Error while searching for change's complete match", e);
      }
      return false;
    }
    return false;
  }

  public static Boolean isCCCNotificationsEnabled(Entity _this) {
    // An unset flag reads as false, so this notification is off by default.
    Boolean stored = PrimitiveAssociationSemantics.<Boolean>get(_this, "tcCCCNotificationsEnabled", null);
    return stored == null ? Boolean.FALSE : stored;
  }

  public static void setCCCNotificationsEnabled(Entity _this, Boolean enabled) {
    PrimitiveAssociationSemantics.set(_this, "tcCCCNotificationsEnabled", enabled);
  }

  public static Boolean isFixInBuildNotificationsEnabled(Entity _this) {
    // An unset flag reads as true, so fix-in-build notifications are on by default.
    Boolean stored = PrimitiveAssociationSemantics.<Boolean>get(_this, "tcFixInBuildNotificationsEnabled", null);
    return stored == null ? Boolean.TRUE : stored;
  }

  public static void setFixInBuildNotificationsEnabled(Entity _this, Boolean enabled) {
    PrimitiveAssociationSemantics.set(_this, "tcFixInBuildNotificationsEnabled", enabled);
  }

  /**
   * Scans every mapping in the store and keeps those on this server that the current user can
   * access. It then returns their projects with no de-duplication, so a project mapped twice
   * appears twice.
   */
  public static Iterable<Entity> getVisiblyMappedProjects(final Entity _this) {
    return Sequence.fromIterable(QueryOperations.queryGetAll("TeamcityBuildConfMapping")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return equalsNullSafe(AssociationSemantics.getToOne(it, "server"), _this) && ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(it, "TeamcityBuildConfMapping")).isAccessible(CurrentUserResidence.getResident(), null, it);
      }
    }).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return AssociationSemantics.getToOne(it, "project");
      }
    });
  }

  /**
   * True when the issue's project has at least one enabled mapping on an enabled server that the
   * current user can access.
   */
  public static boolean canHaveTCChanges(Entity _this) {
    return !(QueryOperations.isEmpty(getMappings(_this)));
  }

  public static Iterable<TeamcityChangeDTO> getChanges(Entity _this, Iterable<TeamcityChangeDTO> toBeExcluded, Long from, Long to, String q) {
    // The query is trimmed and lowercased so that matching ignores case; a blank query becomes
    // empty and turns the text filter off.
    q = (q == null ? null : q.trim());
    if (q != null && q.length() > 0) {
      q = q.toLowerCase();
    }

    final Iterable<Entity> relevantMappings = getMappings(_this);
    // Distinct servers, so each server is asked once even when several of its build types are
    // mapped.
    final Iterable<Entity> servers = QueryOperations.selectDistinct(relevantMappings, "server");
    // Stays null when no mapping yields a server, so the caller gets null rather than an empty
    // sequence.
    Iterable<TeamcityChangeDTO> ret = null;

    for (Entity server : Sequence.fromIterable(servers)) {
      Iterable<TeamcityChangeDTO> teamcityChanges = getChanges(server, relevantMappings, toBeExcluded, from, to, q, _this);
      if (ret == null) {
        ret = teamcityChanges;
        continue;
      }

      ret = Sequence.fromIterable(ret).concat(Sequence.fromIterable(teamcityChanges));
    }
    return ret;
  }

  private static Iterable<Entity> getMappings(final Entity _this) {
    // The store query keeps enabled mappings for the issue's project whose server is also enabled.
    // The accessibility check needs the current user and this issue, so it runs in memory
    // afterwards.
    return Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new And(new And(new PropertyEqual("enabled", Boolean.TRUE), new LinksEqualDecorator("server", new PropertyEqual("enabled", Boolean.TRUE), "TeamcityServer")), new LinkEqual("project", AssociationSemantics.getToOne(_this, "project"))))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(it, "TeamcityBuildConfMapping")).isAccessible(CurrentUserResidence.getResident(), _this, it);
      }
    });
  }

  /**
   * Here _this is a server entity and issue is the issue that the returned DTOs are built for.
   */
  private static Iterable<TeamcityChangeDTO> getChanges(final Entity _this, final Iterable<Entity> relevantMappings, Iterable<TeamcityChangeDTO> toBeExcluded, Long from, Long to, final String q, final Entity issue) {
    final TeamcityRest rest = TeamcityRest.createAndCheck(_this);
    // One set for all build types: a change reached through two build types is kept once, and
    // findIds skips ids already in the set.
    final Set<Long> changeIds = SetSequence.fromSet(new HashSet<Long>());
    // Paging for every build type starts from a stored change dated before from rather than from
    // the oldest change.
    long fromId = searchExistingForStart(_this, from);
    Sequence.fromIterable(QueryOperations.query(relevantMappings, "TeamcityBuildConfMapping", new LinkEqual("server", _this))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        TCIntegrationMethods.findIds(rest, changeIds, fromId, from, to, PrimitiveAssociationSemantics.<String>get(it, "teamcityBuildTypeId", String.class, null));
      }
    });

    // Only excluded DTOs from this server are subtracted, so an equal id from another server does
    // not hide a change.
    Iterable<Long> filteredIds = SetSequence.fromSet(changeIds).subtract(Sequence.fromIterable(toBeExcluded).where(new IWhereFilter<TeamcityChangeDTO>() {
      public boolean accept(TeamcityChangeDTO it) {
        return equalsServerNullSafe(it.server, _this);
      }
    }).select(new ISelector<TeamcityChangeDTO, Long>() {
      public Long select(TeamcityChangeDTO it) {
        return it.id;
      }
    }));

    // DTOs are built lazily, and each one costs a REST call every time the sequence is iterated.
    Iterable<TeamcityChangeDTO> teamcityChanges = Sequence.fromIterable(filteredIds).select(new ISelector<Long, TeamcityChangeDTO>() {
      public TeamcityChangeDTO select(Long it) {
        return new TeamcityChangeDTO(issue, rest, rest.getChange(it.longValue()));
      }
    });
    if (q != null && q.length() > 0) {
      teamcityChanges = Sequence.fromIterable(teamcityChanges).where(new IWhereFilter<TeamcityChangeDTO>() {
        public boolean accept(TeamcityChangeDTO it) {
          // Matches the comment, the TeamCity user name, the version, or the visible name of the
          // linked user. Each one is compared in lower case against the already lowercased query.
          return it.comment != null && it.comment.toLowerCase().contains(q) || it.teamcityUserName != null && it.teamcityUserName.toLowerCase().contains(q) || it.version != null && it.version.toLowerCase().contains(q) || !(EntityOperations.equals(it.user, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(it.user, "User")).getVisibleName(it.user).toLowerCase().contains(q);
        }
      });
    }
    return teamcityChanges;
  }

  private static long searchExistingForStart(Entity _this, Long from) {
    // This server's stored changes, sorted by id.
    Iterable<Entity> changes = QueryOperations.query(QueryOperations.query(null, "TeamcityChange", new LinkEqual("server", _this)), "TeamcityChange", new SortByProperty(null, "id", true));
    // Takes the last change by id whose date lies strictly before from.
    Entity before = QueryOperations.getLast(QueryOperations.query(changes, "TeamcityChange", new PropertyRange("date", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.<Long>previousLess(from, Long.class))));
    return PrimitiveAssociationSemantics.<Long>get(before, "id", Long.class, null);
  }

  /**
   * Pages through the changes after startFromId for one build type and adds the ids of those dated
   * between from and to to foundIds. Each page is reversed, and the binary searches and the
   * first/last date checks rely on the refs then being in ascending date order.
   */
  private static void findIds(final TeamcityRest _this, Set<Long> foundIds, long startFromId, final Long from, final Long to, String buildTypeId) {
    Iterable<Change> foundChanges = null;
    Changes changes = null;
    long offset = 0;
    final ChangeRef fake = new ChangeRef();
    while ((changes = _this.getChangesSince(startFromId, offset, null, buildTypeId)) != null) {
      List<ChangeRef> refs = ListSequence.fromList(changes.changes).reversedList();
      int size = ListSequence.fromList(refs).count();
      if (size == 0) {
        break;
      }
      Long localFirst = TeamcityRest.toDatetime(_this.getChange(ListSequence.fromList(refs).first()).date);
      Long localLast = TeamcityRest.toDatetime(_this.getChange(ListSequence.fromList(refs).last()).date);
      // A page whose oldest change is already after to ends the search. Dates are compared to the
      // millisecond.
      if (DateTimeOperations.compare(localFirst, CompareType.GT, to, DateTimeFieldType.millisOfSecond())) {
        break;
      }
      // A page that ends before from holds nothing wanted; the offset moves past it to the next
      // page.
      if (DateTimeOperations.compare(localLast, CompareType.LT, from, DateTimeFieldType.millisOfSecond())) {
        offset += size;
        continue;
      }
      // Refs found earlier, through another build type or an earlier page, are dropped so they are
      // not collected twice.
      refs = ListSequence.fromList(refs).where(new IWhereFilter<ChangeRef>() {
        public boolean accept(ChangeRef it) {
          return !(SetSequence.fromSet(foundIds).contains(it.id));
        }
      }).toListSequence();
      if (ListSequence.fromList(refs).count() == 0) {
        break;
      }
      // The marker ref stands for from while nothing has been found yet and for to afterwards.
      // Each probe of the search costs a REST call for that ref's date.
      int index = Collections.binarySearch(refs, fake, new ChangeRefsComparator(_this, fake, Sequence.fromIterable(foundChanges).isEmpty() ? from : to));
      // Turns a not-found result into the insertion point, the first ref dated after the target;
      // for example -3 becomes 2.
      index = (index >= 0 ? index : -(index + 1));
      // First hit: the page holds the start of the window.
      if (Sequence.fromIterable(foundChanges).isEmpty()) {
        if (DateTimeOperations.compare(localLast, CompareType.LT, to, DateTimeFieldType.millisOfSecond())) {
          foundChanges = ListSequence.fromList(refs).skip(index).select(new ISelector<ChangeRef, Change>() {
            public Change select(ChangeRef it) {
              return _this.getChange(it);
            }
          });
          // The whole tail is taken, so paging restarts just after its last change with offset
          // zero.
          startFromId = ListSequence.fromList(refs).last().id;
          offset = 0;
          continue;
        } else {
          // A second search on the tail counts the refs before to. Example: dates 1 to 6, from
          // 2.5, to 4.5 gives index 2, a tail of 3 to 6 and anotherIndex 2, so page(2, 4) keeps
          // dates 3 and 4.
          int anotherIndex = Collections.binarySearch(ListSequence.fromList(refs).skip(index).toListSequence(), fake, new ChangeRefsComparator(_this, fake, to));
          anotherIndex = (anotherIndex >= 0 ? anotherIndex : -(anotherIndex + 1));
          foundChanges = ListSequence.fromList(refs).page(index, index + anotherIndex).select(new ISelector<ChangeRef, Change>() {
            public Change select(ChangeRef it) {
              return _this.getChange(it);
            }
          });
          break;
        }
      } else {
        if (DateTimeOperations.compare(localLast, CompareType.LT, to, DateTimeFieldType.millisOfSecond())) {
          // The page ends before to, so all its remaining refs are in the window.
          foundChanges = Sequence.fromIterable(foundChanges).concat(ListSequence.fromList(refs).select(new ISelector<ChangeRef, Change>() {
            public Change select(ChangeRef it) {
              return _this.getChange(it);
            }
          }));
          offset += size;
          continue;
        } else {
          // The page crosses `to`: the refs before it are appended.
          foundChanges = Sequence.fromIterable(foundChanges).concat(ListSequence.fromList(refs).take(index).select(new ISelector<ChangeRef, Change>() {
            public Change select(ChangeRef it) {
              return _this.getChange(it);
            }
          }));
          break;
        }
      }
    }
    // All collected ids reach the shared set only here, after the loop ends.
    SetSequence.fromSet(foundIds).addSequence(Sequence.fromIterable(foundChanges).select(new ISelector<Change, Long>() {
      public Long select(Change it) {
        return it.id;
      }
    }));
  }

  private static boolean notEqualsNullSafe(Object first, Object second) {
    // True when exactly one side is null, or when neither is null and equals returns false.
    return (first != null ? !(first.equals(second)) : first != second);
  }

  private static boolean equalsNullSafe(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }

  /**
   * Same rule as equalsNullSafe, applied to DTO server fields.
   */
  private static boolean equalsServerNullSafe(Object first, Object second) {
    return (first != null ? first.equals(second) : first == second);
  }
}
