/*
 * Base persistent class for burndown configurations. run registers this object as the class
 * instance for the BurndownConfig type. Each getter first rejects a null entity and then throws
 * UnsupportedOperationException, so a usable result comes only from a subclass that overrides the
 * getter.
 */
package jetbrains.charisma.smartui.burndownReport;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * What a burndown is drawn for: the issues, the field holding their estimation and the period.
 * Each kind of configuration supplies them.
 */
public class BurndownConfigImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BurndownConfig";

  public BurndownConfigImpl() {
  }

  public void run() {
    // After this, DnqUtils hands out this object as the class instance for BurndownConfig
    // entities.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity self = super._constructor(_entityType_);
    return self;
  }

  public Entity getEstimationPrototype(Entity self) {
    // A null self fails with NullPointerException before the unsupported-operation error, so a
    // missing entity is reported as such.
    if (EntityOperations.equals(self, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    // Thrown for any config type that does not override this getter; the same holds for getIssues
    // and getRange.
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> getIssues(Entity self) {
    if (EntityOperations.equals(self, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public DatePeriod getRange(Long referenceTimestamp, Entity self) {
    if (EntityOperations.equals(self, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
}
