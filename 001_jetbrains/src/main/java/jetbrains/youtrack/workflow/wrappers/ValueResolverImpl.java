/*
 * Wraps entities and iterables for workflow code and unwraps them back. An entity is reattached to
 * the current session, then becomes an IssueWrapper if its type is "Issue" or an EntityWrapper
 * otherwise. Other iterables become immutable wrappers, and every other value passes through
 * unchanged. Each wrapper receives the iterable wrapper factory given to the constructor, or the
 * immutable default when that was null.
 */
package jetbrains.youtrack.workflow.wrappers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.IterableWrapperFactory;

import org.jetbrains.annotations.Nullable;

public class ValueResolverImpl implements ValueResolver {
  /**
   * The default factory ignores the issue and always returns a read-only wrapper around the
   * iterable.
   */
  public static IterableWrapperFactory IMMUTABLE_WRAPPER_FACTORY = new IterableWrapperFactory() {
    @Override
    public WorkflowSequence getMutableIterableWrapper(Entity issue, PropertyValueResolver valueResolver, Iterable iter) {
      return new ImmutableIterableWrapper(valueResolver, iter);
    }
  };
  protected IterableWrapperFactory iterableWrapperFactory;

  public ValueResolverImpl(IterableWrapperFactory iterableWrapperFactory) {
    this.iterableWrapperFactory = (iterableWrapperFactory == null ? IMMUTABLE_WRAPPER_FACTORY : iterableWrapperFactory);
  }

  @Override
  public Object unwrap(Object wrapper) {
    if (wrapper == null) {
      return null;
    } else if (wrapper instanceof EntityWrapper) {
      return ((EntityWrapper) wrapper).getEntity();
    } else if (wrapper instanceof ImmutableIterableWrapper) {
      return ((ImmutableIterableWrapper) wrapper).getIterable();
    } else {
      return wrapper;
    }
  }

  @Override
  public Object wrap(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Entity) {
      return wrapEntity((Entity) value);
    } else if (value instanceof Iterable && !(value instanceof ImmutableIterableWrapper)) {
      return wrapImmutableIterable((Iterable) value);
    } else {
      return value;
    }
  }

  @Override
  public EntityWrapper wrapEntity(@Nullable Entity value) {
    if (EntityOperations.equals(value, null)) {
      return null;
    }
    try {
      // Reattaching binds the entity to the current session. The cast requires a TransientEntity,
      // and an entity removed in the meantime is reported as null rather than as an exception.
      value = TransientStoreUtil.reattach((TransientEntity) value);
    } catch (EntityRemovedException e) {
      return null;
    }
    // The type is read from the reattached entity, which decides between an issue wrapper and a
    // generic wrapper.
    if (equalsNullSafe(value.getType(), "Issue")) {
      return new IssueWrapper(iterableWrapperFactory, DnqUtils.cast(value, "Issue"));
    }
    return new EntityWrapper(iterableWrapperFactory, value);
  }

  protected ImmutableIterableWrapper wrapImmutableIterable(Iterable iterable) {
    return new ImmutableIterableWrapper(this, iterable);
  }

  private static boolean equalsNullSafe(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
