/*
 * A notification with a simple header whose data carries a recipient and a URL. It has no issue,
 * so rendering is not scoped to a project. Its variable names come from building data with null
 * values and reading the map's keys.
 */
package jetbrains.youtrack.notifications.main;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

public class TestNotification extends Notification {

  private static final String TEST_URL = "localhost/youtrack";

  public TestNotification() {
  }

  public NotificationHeader getHeader() {
    return CharismaNotificationHeader.SIMPLE;
  }

  /**
   * Passing null to createEmptyContextData means no "wiki" entry; the map holds "application",
   * "header", "to" and "url".
   */
  public NotificationData createData(Entity to, String url) {
    NotificationData data = createEmptyContextData(null);
    data.set("to", to);
    data.set("url", url);
    return data;
  }

  /**
   * The issue is ignored, and the fixed TEST_URL is used as the URL.
   */
  public NotificationData createTestData(Entity issue, Entity to) {
    return createData(to, TEST_URL);
  }

  public Set<String> getAvailableVariables() {
    // Null values still create keys in the HashMap, so this returns "application", "header", "to"
    // and "url".
    return createData(null, null).getRootMap().keySet();
  }
}
