/*
 * Gives each job an identity string made of its class name plus either the entity's id or the raw
 * object. That string is used for toString, hashCode and isEqualTo.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.core.execution.Job;
import com.jetbrains.teamsys.database.Entity;

import org.jetbrains.annotations.NotNull;

abstract public class CharismaJob extends Job {

  private Object id;

  public CharismaJob(@NotNull Object entity) {
    super();
    setId(entity);
  }

  public String toString() {
    return id.toString();
  }

  public Object getId() {
    return id;
  }

  public void setId(Object id) {
    if(id instanceof Entity)
      this.id = getClass().getName() + ':' + ((Entity)id).getId().toString();
    else
      this.id = getClass().getName() + ':' + id;
    
  }

  public boolean isEqualTo(Job o) {
    // Casts the other job to CharismaJob, so comparing with a Job of another type throws
    // ClassCastException.
    return id.equals(((CharismaJob)o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }
}
