/*
 * Declares objects that hand out an accessor object through getAccessor.
 */
package jetbrains.youtrack.notifications.model;

public interface SafelyAccessible {
  Object getAccessor();
}
