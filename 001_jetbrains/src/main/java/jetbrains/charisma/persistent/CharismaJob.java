/*
 * Gives each job a string key built from its class name, an id and the identity hash of an entity
 * store; equality, hashing and naming all use that key. An entity supplies its own id and store;
 * any other id uses the "transientEntityStore" bean.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public abstract class CharismaJob extends Job {

  @NotNull
  private Object id;
  
  public CharismaJob(final @NotNull Object id) {
    this.setId(id);
  }

  public String toString() {
    return this.id.toString();
  }

  public Object getId() {
    return this.id;
  }

  public void setId(Object id) {
    if (id instanceof Entity) {
      Entity jobEntity = (Entity) id;
      // The store's identity hash keeps keys distinct for the same entity id in different stores.
      this.id = getClass().getName() + ':' + jobEntity.getId().toString() + '@' + System.identityHashCode(jobEntity.getStore());
    } else {
      this.id = getClass().getName() + ':' + id + '@' +System.identityHashCode((TransientEntityStore) ServiceLocator.getBean("transientEntityStore"));
    }
  }

  public boolean isEqualTo(final Job that) {
    // Two jobs are equal exactly when their keys match, meaning same class, id and store.
    return this.id.equals(((CharismaJob)that).id);
  }

  @Override
  public int hashCode() {
    return this.id.hashCode();
  }

  @Override
  public String getName() {
    return this.id == null ? super.getName() : this.id.toString();
  }
}
