/*
 * Gathers issue actions from a configured list of providers, passing the same project entities to
 * each and merging their results into one sequence.
 */
package jetbrains.charisma.plugins;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class IssueActionsProviders {
  private List<IssueActionsProvider> myProviders;

  public IssueActionsProviders() {
  }

  /**
   * Each provider's actions come out as a block, in the order of the provider list, so reordering
   * that list reorders the result.
   */
  public Iterable<IssueAction> getAllActions(final Iterable<Entity> projects) {
    return ListSequence.fromList(getProviders()).translate(new ITranslator2<IssueActionsProvider, IssueAction>() {
      public Iterable<IssueAction> translate(final IssueActionsProvider it) {
        return it.getActions(projects);
      }
    });
  }

  public List<IssueActionsProvider> getProviders() {
    return myProviders;
  }

  public void setProviders(List<IssueActionsProvider> value) {
    myProviders = value;
  }
}
