/*
 * Tracks pending additions and removals against one property's original values for one entity. add
 * and remove cancel each other out before recording anything. getIterable shows the values with
 * pending changes, and applyChanges hands a ChangedIterable snapshot to the property resolver's
 * set and clears the pending lists.
 */
package jetbrains.youtrack.workflow.wrappers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;

/**
 * A property's values that a workflow may add to and remove from. Changes are kept here and
 * written to the entity by applyChanges (see EventContext.applyIterableChanges).
 */
public class MutableIterableWrapper extends ImmutableIterableWrapper {

  private Entity self;
  private PropertyValueResolver propertyResolver;
  private List<Object> added = new ArrayList<Object>();
  private List<Object> removed = new ArrayList<Object>();

  public MutableIterableWrapper(Entity self, PropertyValueResolver valueResolver, Iterable iterable) {
    super(valueResolver, iterable);
    this.self = self;
    this.propertyResolver = valueResolver;
  }

  public void add(Object value) {
    Object v = valueResolver.unwrap(value);
    // Adding a value that is pending removal only cancels the removal; otherwise it is recorded
    // only if not already present. contains sees pending changes, so adding the same value twice
    // records it once.
    if (!(removed.remove(v)) && !(contains(v))) {
      added.add(v);
    }
  }

  public void remove(Object value) {
    Object v = valueResolver.unwrap(value);
    // Mirrors add: removing a pending addition drops it; otherwise the value is recorded only if
    // currently present, so removing an absent value does nothing.
    if (!(added.remove(v)) && contains(v)) {
      removed.add(v);
    }
  }

  /**
   * The current values: the original ones less the removed, plus the added.
   */
  public Iterable getIterable() {
    return new ChangedIterable(super.getIterable());
  }

  public void applyChanges() {
    if (!(added.isEmpty()) || !(removed.isEmpty())) {
      // The snapshot copies the pending lists, which are reset before set runs, so if set reaches
      // this wrapper again the same changes are not applied twice.
      ChangedIterable changes = new ChangedIterable(super.getIterable());
      added = new ArrayList<Object>();
      removed = new ArrayList<Object>();
      propertyResolver.set(self, changes);
    }
  }

  /**
   * The values with their pending changes; a resolver setting them to the same property applies
   * only the changes.
   */
  public class ChangedIterable implements Iterable<Object> {
    private Iterable original;
    private List<Object> myAdded;
    private List<Object> myRemoved;

    private ChangedIterable(Iterable original) {
      this.original = original;
      // Copies the outer wrapper's lists when created, so later add or remove calls leave an
      // existing snapshot unchanged.
      this.myAdded = new ArrayList<Object>(added);
      this.myRemoved = new ArrayList<Object>(removed);
    }

    public Iterable<Object> getAdded() {
      return myAdded;
    }

    public Iterable<Object> getRemoved() {
      return myRemoved;
    }

    public boolean matchProperty(Entity source, String propertyName) {
      // Lets a resolver recognise a delta for its own entity and property name, as
      // IssueLinkValueResolver.set does.
      return self.equals(source) && propertyResolver.getPropertyName().equals(propertyName);
    }

    public Iterator<Object> iterator() {
      // Builds a fresh list on each call: the originals not removed, in order, then the added
      // values. For example, originals a, b, c with b removed and d added iterate as a, c, d.
      List<Object> values = new ArrayList<Object>();
      if (original != null) {
        for (Object o : original) {
          if (!(myRemoved.contains(o))) {
            values.add(o);
          }
        }
      }
      values.addAll(myAdded);
      return values.iterator();
    }
  }
}
