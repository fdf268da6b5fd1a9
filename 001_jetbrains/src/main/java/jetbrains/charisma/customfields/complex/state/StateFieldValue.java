/*
 * Gives states the matching behaviour of localizable bundle values, passing the state entity and
 * the position where matching starts straight to the base class.
 */
package jetbrains.charisma.customfields.complex.state;

import jetbrains.charisma.customfields.complex.common.LocalizableBundleCustomFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Wraps a state for matching. Its field type always comes from the "stateFieldType" bean.
 */
public class StateFieldValue extends LocalizableBundleCustomFieldValue<Entity> {
  public StateFieldValue(Entity state, int matchingStart) {
    // The bean is looked up on every construction and cast to SingleStateFieldType, and the last
    // argument is always false.
    super(state, matchingStart, (SingleStateFieldType) ServiceLocator.getBean("stateFieldType"), false);
  }
}
