/*
 * Replaces one user group with another in group-typed custom field values on issues, given a
 * source group `from` and a target group `to`. It walks each distinct prototype referenced by any
 * GroupProjectCustomField entity and queries issues whose link for that prototype equals `from`.
 * For each such issue it rewrites the value list so that `from` is dropped and `to` is present
 * exactly once.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldUserGroupMergeHandler implements UserGroupMergeHandler {
  @Override
  public void handleMerge(final Entity from, final Entity to) {
    // Distinct prototypes are used so that a prototype shared by several project fields is
    // processed once rather than once per project.
    Sequence.fromIterable(QueryOperations.selectDistinct(QueryOperations.queryGetAll("GroupProjectCustomField"), "prototype")).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity it) {
        // The prototype's id serves as the link name, so LinkEqual selects only issues whose
        // field, for this prototype, currently points at the source group.
        Iterable<Entity> issues = QueryOperations.query(QueryOperations.queryGetAll("Issue"), "Issue", new LinkEqual(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getId(it), from));
        Sequence.fromIterable(issues).visitAll(new IVisitor<Entity>() {
          public void visit(final Entity issue) {
            List<Object> values = Sequence.fromIterable((Iterable<Object>) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getValues(issue, it)).toListSequence();
            // The target is appended only if absent, so an issue that held both groups ends up
            // with a single `to`. For example, [from, X, to] becomes [X, to].
            ListSequence.fromList(values).removeElement(from);
            if (!(ListSequence.fromList(values).contains(to))) {
              ListSequence.fromList(values).addElement(to);
            }
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).setValues(issue, values, it);
          }
        });
      }
    });
  }
}
