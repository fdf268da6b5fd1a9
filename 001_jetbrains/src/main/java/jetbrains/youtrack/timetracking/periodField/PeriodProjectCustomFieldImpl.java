/*
 * Registers itself in run() as the persistent class for PeriodProjectCustomField. The static
 * constructor looks up that registered instance to create a field entity tied to a project and a
 * prototype, passing creation unchanged to SimpleProjectCustomFieldImpl.
 */
package jetbrains.youtrack.timetracking.periodField;

import jetbrains.charisma.customfields.simple.common.SimpleProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Project-level custom field holding a period (spent time, estimation); a simple value parsed by
 * the prototype's period type.
 */
public class PeriodProjectCustomFieldImpl extends SimpleProjectCustomFieldImpl {

  private static String __ENTITY_TYPE__ = "PeriodProjectCustomField";

  public PeriodProjectCustomFieldImpl() {
    super();
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, Entity prototype, String _entityType_) {
    Entity e = super._constructor(project, prototype, _entityType_);
    return e;
  }

  public static Entity constructor(Entity project, Entity prototype) {
    // Works only after run() has registered the instance.
    return ((PeriodProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, prototype, __ENTITY_TYPE__);
  }
}
