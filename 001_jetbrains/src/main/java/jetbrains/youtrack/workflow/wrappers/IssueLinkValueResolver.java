/*
 * Reads and writes one link role of an issue for workflows. Reads go through getTargets, which
 * leaves out drafts and deleted issues, and return a mutable wrapper. That wrapper's pending adds
 * and removes come back to set, which links or unlinks just those issues; any other value replaces
 * the whole role. Change queries read the transient entity's added and removed links under the
 * association name that the prototype derives from the direction.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

/**
 * The issues linked to an issue through one link role (a link prototype seen from its source when
 * outward, else from its target). Writing links or unlinks the issues.
 */
public class IssueLinkValueResolver extends EntityValueResolver implements PropertyValueResolver {

  private String propertyName;
  private Entity linkPrototype;
  /**
   * True when the issue is the source side of the prototype; otherwise link and unlink swap their
   * arguments.
   */
  private boolean outward;

  public IssueLinkValueResolver(IterableWrapperFactory iterableWrapperFactory, Entity project, String propertyName, Entity linkPrototype, boolean outward, EnumReferenceResolver enumReferenceResolver) {
    super(iterableWrapperFactory, project, "Issue", true, enumReferenceResolver);
    this.propertyName = propertyName;
    this.linkPrototype = linkPrototype;
    this.outward = outward;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public Object get(Entity issue) {
    // The wrapper is bound to this issue and this resolver, so its ChangedIterable later matches
    // this property in set.
    return iterableWrapperFactory.getMutableIterableWrapper(issue, this, getTargets(issue));
  }

  public boolean has(Entity issue) {
    // True when at least one linked issue is neither a draft nor deleted.
    return !(QueryOperations.isEmpty(getTargets(issue)));
  }

  public ImmutableIterableWrapper getAddedLinks(TransientEntity issue) {
    return wrapImmutableIterable(issue.getAddedLinks(getAssociationName()));
  }

  public ImmutableIterableWrapper getRemovedLinks(TransientEntity issue) {
    return wrapImmutableIterable(issue.getRemovedLinks(getAssociationName()));
  }

  /**
   * The removed links plus the current links that were not added.
   */
  public Object getOldValue(TransientEntity issue) {
    Iterable<Entity> current = AssociationSemantics.<Entity>getToMany(issue, getAssociationName());
    // Example: the links were A and B, then B was removed and C added. Current is A and C;
    // excluding the added C leaves A, and adding the removed B gives A and B.
    return wrapImmutableIterable(QueryOperations.<Entity>concat(issue.getRemovedLinks(getAssociationName()), QueryOperations.<Entity>exclude(current, issue.getAddedLinks(getAssociationName()))));
  }

  public boolean isChanged(TransientEntity issue) {
    return issue.hasChanges(getAssociationName());
  }

  public boolean isAccessible(Entity ownerEntity, Entity userEntity, boolean forExternalAccess) {
    // Always true: link roles make no per-user access check here.
    return true;
  }

  /**
   * Changes made through the issue's own wrapper are applied as links and unlinks; any other value
   * replaces all links of this role.
   */
  public void set(Entity issue, Object propertyValue) {
    Object value = unwrap(propertyValue);
    // Only a ChangedIterable for this same issue and property name counts as a delta; one from
    // another issue or role falls through and replaces all links.
    if (value instanceof MutableIterableWrapper.ChangedIterable && ((MutableIterableWrapper.ChangedIterable) value).matchProperty(issue, getPropertyName())) {
      MutableIterableWrapper.ChangedIterable changes = (MutableIterableWrapper.ChangedIterable) value;
      for (Object added : Sequence.fromIterable(changes.getAdded())) {
        link(issue, (Entity) added);
      }
      for (Object removed : Sequence.fromIterable(changes.getRemoved())) {
        unlink(issue, (Entity) removed);
      }
      return;
    }
    // The current links are first copied into a new ArrayList, so the loop does not iterate the
    // association it is unlinking.
    List<Entity> current = ListSequence.fromListWithValues(new ArrayList<Entity>(), AssociationSemantics.<Entity>getToMany(issue, getAssociationName()));
    for (Entity other : current) {
      unlink(issue, other);
    }
    // Elements of an iterable may be wrapped and are unwrapped one by one; a single entity links
    // one issue, and null leaves the role empty.
    if (value instanceof Iterable) {
      for (Object other : (Iterable) value) {
        link(issue, (Entity) unwrap(other));
      }
    } else if (value != null) {
      link(issue, (Entity) value);
    }
  }

  private void link(Entity issue, Entity other) {
    // outward makes this issue the source and the other the target; otherwise the roles are
    // swapped.
    IssueLinkPrototypeImpl impl = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype");
    if (outward) {
      impl.link(issue, other, linkPrototype);
    } else {
      impl.link(other, issue, linkPrototype);
    }
  }

  private void unlink(Entity issue, Entity other) {
    IssueLinkPrototypeImpl impl = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype");
    if (outward) {
      impl.unlink(issue, other, linkPrototype);
    } else {
      impl.unlink(other, issue, linkPrototype);
    }
  }

  private Iterable<Entity> getTargets(Entity issue) {
    // Drafts and deleted issues are left out here, so get and has ignore them while getOldValue
    // and set work on the raw association.
    return IssueImpl.excludeDraftsAndDeleted(AssociationSemantics.<Entity>getToMany(issue, getAssociationName()));
  }

  private String getAssociationName() {
    // The name depends on direction, so one prototype gives a different association name for each
    // of its ends.
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getAssociationName(outward, linkPrototype);
  }
}
