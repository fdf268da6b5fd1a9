/*
 * Plugs states into the generic bundle query building by supplying, for each state, the name that
 * queries use.
 */
package jetbrains.charisma.customfields.complex.state;

import jetbrains.charisma.customfields.complex.common.BundleQueryBuilder;
import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Builds queries over states, naming each state by its LocalizableField presentation rather than
 * its raw stored name.
 */
public class StateQueryBuilder extends BundleQueryBuilder<Entity> {
  public StateQueryBuilder() {
  }

  @Override
  protected String getFieldName(Entity fieldValue) {
    // The name comes from the instance DnqUtils returns for this state under LocalizableField,
    // looked up on each call.
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(fieldValue, "LocalizableField")).getPresentation(fieldValue);
  }
}
