/*
 * Keeps an entity's remote id as a primitive property on the entity itself, under the name in
 * HUB_ID. An entity counts as exported when that property is a non-empty string, so clearing it to
 * null makes isExported return false and lets export call add again.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

public abstract class AbstractEntityRingSyncAdapter<T extends Entity> extends AbstractRingSyncAdapter<T> {

  protected void setAssociatedHubId(final T youtrackEntity, String ringId) {
    PrimitiveAssociationSemantics.set(youtrackEntity, HUB_ID, ringId);
  }

  public String getAssociatedHubId(final T youtrackEntity) {
    return (String) PrimitiveAssociationSemantics.get(youtrackEntity, HUB_ID, String.class, null);
  }

  public void clearAssociatedHubId(final T youtrackEntity) {
    PrimitiveAssociationSemantics.set(youtrackEntity, HUB_ID, null);
  }

  public boolean isExported(final T entity) {
    return isNotEmpty(getAssociatedHubId(entity));
  }

  /**
   * Both null and "" count as empty here.
   */
  public static boolean isNotEmpty(final String value) {
    return value != null && value.length() > 0;
  }
}
