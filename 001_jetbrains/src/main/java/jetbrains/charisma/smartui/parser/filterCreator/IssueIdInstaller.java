/*
 * Installs one IssueIdFieldValue per project under the ISSUE_ID tree key, keyed by the project's
 * short name followed by a dash. install loads every Project, and listen registers for Project
 * events so the base installer can keep entries current. requiresUpdate reports a change only when
 * the short name differs, since that name is the key, and createParamPredicate picks out the entry
 * that belongs to a given project.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class IssueIdInstaller extends EntityKeyWordInstaller<Entity, IssueIdFieldValue> implements IPrefixTreeInstaller {

  public IssueIdInstaller() {
    super("ISSUE_ID", false);
  }

  public void install() {
    install(QueryOperations.queryGetAll("Project"));
  }

  public void listen() {
    EventsMultiplexer.getInstance().addListener("Project", this);
  }

  protected IPredicate<IssueIdFieldValue> createParamPredicate(final Entity expected) {
    return new IPredicate<IssueIdFieldValue>() {
      public boolean matches(IssueIdFieldValue it) {
        // Compares the entry's project with the expected one using EntityOperations.equals, so
        // only that project's entry matches.
        return EntityOperations.equals(it.project, expected);
      }
    };
  }

  protected Iterable<Tuples._2<String, Integer>> getKey(Entity entity) {
    // Exactly one key per project: a project with short name "ABC" is keyed "ABC-", after which
    // the typed digits are handled by IssueIdFieldValue.
    return Sequence.singleton(MultiTuple.from(PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null) + "-", 0));
  }

  protected boolean requiresUpdate(Entity old, Entity current) {
    // Other project changes leave the entry alone because the key and the stored project stay
    // valid.
    return nullSafeNotEqualsShortName(PrimitiveAssociationSemantics.get(old, "shortName", String.class, null), PrimitiveAssociationSemantics.get(current, "shortName", String.class, null));
  }

  protected IssueIdFieldValue createFieldValue(Entity entity, int matchingStart) {
    // matchingStart is ignored; the value needs only the project.
    return new IssueIdFieldValue(entity);
  }
  private static boolean nullSafeNotEqualsShortName(Object left, Object right) {
    // Null-safe inequality: two nulls count as equal, and null differs from any non-null value.
    return left != null ? !left.equals(right) : left != right;
  }
}
