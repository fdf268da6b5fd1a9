/*
 * Base for mutable remote DAOs that adds lookup by name by filtering all items.
 */
package jetbrains.jetpass.dao.remote.api;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.client.BaseField;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.dao.api.NamedDAO;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.FilterFunction;

public abstract class RemoteNamedMutableDAO<I extends NamedItem, J extends I, F extends BaseField> extends RemoteMutableDAO<I, J, F> implements NamedDAO<I> {

  public RemoteNamedMutableDAO(FieldPartial<F> minimalPartial) {
    super(minimalPartial);
  }

  /**
   * Scans every item from getAllItems and keeps exact, case-sensitive name matches; a null name
   * matches only items whose name is null.
   */
  public Sequence<I> getByName(final String name) {
    return getAllItems().where(new FilterFunction<I>() {
      @Override
      public boolean matches(I item) {
        return name == null ? item.getName() == null : name.equals(item.getName());
      }
    });
  }

  /**
   * Takes the first match of getByName, so duplicate names resolve in the order getAllItems yields
   * them.
   */
  public I getFirstByName(String name) {
    return getByName(name).first();
  }
}
