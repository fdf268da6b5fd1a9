/*
 * Counts, for one sprint, how many issues sit in each visible board column, as a background
 * CalculatingJob whose result map goes to the listener given at construction. The constructor
 * names the job after the sprint id and the entity store location. calculate reads the sprint's
 * agile board settings and may parse the board query. It then walks the columns in sorted order
 * under a temporary server principal, which the finally block releases even when counting throws.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.CalculatingJob;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneSettingsProvider;

public class CalculateProgressJob extends CalculatingJob<Map<Entity, Integer>> {

  /**
   * Sprint whose columns are counted; every lookup in calculate reaches the agile board through
   * this entity.
   */
  private Entity sprint;

  public CalculateProgressJob(final Entity sprint, CalculatingJob.Listener<Map<Entity, Integer>> listener) {
    super(listener, "Sprint progress [" + ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getSprintId(sprint) + "]",
        ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation());
    this.sprint = sprint;
  }

  @Override
  public Map<Entity, Integer> calculate() {
    final SwimlaneSettingsProvider swimlaneSettings = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getSwimlaneSettingsProvider(sprint, AssociationSemantics.getToOne(sprint, "agile"));
    // Held in a wrapper so the anonymous visitor below can read it; it stays null when the board
    // query is empty, and that null is passed on to issueMatchesSprint.
    final Wrappers._T<ParseResult> parseResult = new Wrappers._T<ParseResult>(null);
    final Set<Object> projectVersions = SetSequence.fromSetWithValues(new HashSet<Object>(), ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersions(sprint));

    final Set<Entity> projects = SetSequence.fromSetWithValues(new HashSet<Entity>(), AssociationSemantics.getToMany(AssociationSemantics.getToOne(sprint, "agile"), "projects"));

    // The query is parsed only when the board's query string is non-null and has at least one
    // character, with a fresh Context for each parse.
    if (isNotEmpty_nmu8l_a0e0a((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "agile"), "query", String.class, null))) {
      Context ctx = new Context();
      parseResult.value = ((Parser) ServiceLocator.getBean("parser")).parse(null, (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "agile"), "query", String.class, null), ctx);
    }
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "creator"));
      // Keyed by column entity; every visited column gets an entry, with 0 when no issue in it is
      // counted.
      final Map<Entity, Integer> progress = MapSequence.fromMap(new HashMap<Entity, Integer>());
      Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(sprint, "agile"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          int count = 0;
          // Issues come from getUnsecuredInColumnIssues for this column and are then passed
          // through excludeSwimlanes before counting.
          Iterable<Entity> issuesFromColumn = ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).excludeSwimlanes(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getUnsecuredInColumnIssues(it, sprint), sprint);
          for (Entity issue : Sequence.fromIterable(issuesFromColumn)) {
            // An issue is skipped only when all three hold: it has a parent, that parent is not a
            // swimlane, and the parent matches the sprint's versions, projects and parsed query.
            // For example, a column of 3 issues where one is such a subtask yields 2.
            Entity parent = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue);
            // subtasks whose parent is shown on the board are not counted separately
            if (!(EntityOperations.equals(parent, null)) && !(swimlaneSettings.isSwimlane(parent)) && ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).issueMatchesSprint(parent, AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "versionPrototype"), projects, projectVersions, parseResult.value, CurrentUserResidence.getResident(), sprint)) {
              continue;
            }
            count++;
          }
          MapSequence.fromMap(progress).put(it, count);
        }
      });
      return progress;
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  public static CalculatingJob.Listener start(Entity sprint) {
    return null;
  }

  /**
   * Returns true for any string of at least one character; null and zero-length strings give
   * false.
   */
  public static boolean isNotEmpty_nmu8l_a0e0a(String t) {
    return t != null && t.length() > 0;
  }
}
