/*
 * Provides two fixed STATE keywords, "Resolved" and "Unresolved", that stand for every issue state
 * of that kind rather than for one state. filter unions the issues of each matching state.
 * matchesIssue compares the issue's state resolution with the flag. getStates maps each matching
 * state to its own STATE keyword, taken from the keyWordBundle bean.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;

import jetbrains.charisma.persistence.fields.IssueStateImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueResolvedFilterCreator extends BaseIssueFilterCreator<Entity> {

  public static final String RESOLVED = "Resolved";
  public static final String UNRESOLVED = "Unresolved";
  private boolean resolved;

  public IssueResolvedFilterCreator(boolean resolved) {
    // No entity backs this filter; the name comes from the flag.
    super(null, resolved ? "Resolved" : "Unresolved", "state", 0);
    this.resolved = resolved;
  }

  public BaseField getFilterGroup(BaseField category) {
    return category == null ? PredefinedField.STATE : category;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    // Stays null when there are no states of the chosen kind; otherwise, for example, two resolved
    // states yield the union of two per-state queries.
    Iterable<Entity> issues = null;
    for (Entity state : Sequence.fromIterable(resolved ? IssueStateImpl.getResolved() : IssueStateImpl.getUnresolved())) {
      Iterable<Entity> c = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("state", state));
      issues = issues != null ? QueryOperations.union(issues, c) : c;
    }
    return issues;
  }

  @Override
  public boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    // True when the resolution of the issue's current state equals this creator's flag.
    return ((IssueStateImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "state"), "IssueState")).isResolved(AssociationSemantics.getToOne(it, "state")) == resolved;
  }

  @Override
  public boolean isUserDependant() {
    return false;
  }

  public Iterable<IFilterField> getStates() {
    Iterable<Entity> states = resolved ? IssueStateImpl.getResolved() : IssueStateImpl.getUnresolved();
    return ListSequence.fromListWithValues(new ArrayList<IFilterField>(), Sequence.fromIterable(states).select(new ISelector<Entity, IFilterField>() {
      public IFilterField select(Entity it) {
        // Each state's keyword is looked up in the keyWordBundle bean obtained from
        // ServiceLocator.
        return IssueStateFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), it);
      }
    }));
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    // Exactly two creators are installed, one per flag value.
    installer.add("STATE", RESOLVED, new IssueResolvedFilterCreator(true), false);
    installer.add("STATE", UNRESOLVED, new IssueResolvedFilterCreator(false), false);
  }
}
