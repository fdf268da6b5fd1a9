/*
 * Feature flag that switches notification durability at runtime: enabling restarts the durability
 * service, and disabling resets it with a stated reason. Both act on the persistent class of the
 * "notificationDurability" bean entity.
 */
package jetbrains.youtrack.notifications.durability;

import jetbrains.charisma.main.FeatureFlagValue;
import jetbrains.charisma.main.GlobalAbstractFeatureFlag;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationDurabilityFeatureFlag extends GlobalAbstractFeatureFlag {
  public NotificationDurabilityFeatureFlag(String propertyName) {
    super(propertyName);
  }

  public NotificationDurabilityFeatureFlag(String propertyName, boolean defaultValue) {
    super(propertyName, defaultValue);
  }

  public String getDisplayedName() {
    return "Notifications durability";
  }

  /**
   * Only newValue is consulted, so the chosen action depends solely on the new state. The reset
   * reason string records that the flag was switched off at runtime.
   */
  public void onChange(FeatureFlagValue newValue, FeatureFlagValue oldValue) {
    if (newValue.isEnabled()) {
      ((jetbrains.youtrack.notifications.durability.NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(
          (Entity) ServiceLocator.getBean("notificationDurability"), "NotificationDurability")).restart((Entity) ServiceLocator.getBean(
          "notificationDurability"));
    } else {
      ((jetbrains.youtrack.notifications.durability.NotificationDurabilityImpl) DnqUtils.getPersistentClassInstance(
          (Entity) ServiceLocator.getBean("notificationDurability"), "NotificationDurability")).reset(
          "disabling of feature flag in runtime", (Entity) ServiceLocator.getBean("notificationDurability"));
    }
  }
}
