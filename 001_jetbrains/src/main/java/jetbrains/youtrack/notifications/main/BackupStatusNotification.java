/*
 * Builds and sends the backup status notification to one recipient, with the recipient under "to"
 * and the throwable under "exception".
 */
package jetbrains.youtrack.notifications.main;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

public class BackupStatusNotification extends Notification {
	@Override
	public final NotificationHeader getHeader() {
		return CharismaNotificationHeader.BACKUP_STATUS;
	}

  public void send(Entity recepient, Throwable t) {
    // No issue context is passed; the recipient is given both as the send target and in the data.
    send(null, recepient, null, null, createData(recepient, t));
  }

	public NotificationData createData(Entity recepient, Throwable t) {
		final NotificationData result = createEmptyContextData(null);
		result.set("to", recepient);
		result.set("exception", t);
		return result;
	}

	@Override
	public NotificationData createTestData(Entity issue, Entity to) {
    // Test data uses a new exception with a localized mock message, sent to the test recipient;
    // the issue argument is ignored.
    Throwable throwable = new Exception(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BackupStatusNotification.Mock_error_for_notification_templates_testing", new Object[]{}));
    return createData(to, throwable);
	}

	@Override
	public Set<String> getAvailableVariables() {
		// The variable names come from the keys of data built with null values, so they always
		// match the keys createData sets.
		return createData(null, null).getRootMap().keySet();
	}
}
