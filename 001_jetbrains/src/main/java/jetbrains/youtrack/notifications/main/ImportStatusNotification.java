/*
 * Builds and sends the import status notification to the importer, with the importer, a throwable,
 * the project and a message as template variables. createEmptyContextData gets no issue. Test data
 * uses localized mock text and the project of the given issue.
 */
package jetbrains.youtrack.notifications.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.youtrack.notifications.sending.NotificationHeader;

public class ImportStatusNotification extends Notification {
  @Override
  public final NotificationHeader getHeader() {
    return CharismaNotificationHeader.IMPORT_STATUS;
  }

  public void send(Entity importer, Throwable t, Entity p, String msg) {
    final NotificationData data = createData(importer, t, p, msg);
    // The importer is both the send target and the "to" variable.
    send(null, importer, null, null, data);
  }

  public NotificationData createData(Entity importer, Throwable t, Entity p, String msg) {
    final NotificationData result = createEmptyContextData(null);
    result.set("to", importer);
    result.set("exception", t);
    result.set("project", p);
    result.set("message", msg);
    return result;
  }

  @Override
  public NotificationData createTestData(Entity issue, Entity user) {
    String message = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportStatusNotification.Test_import_message", new Object[]{});
    Throwable throwable = new Exception(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportStatusNotification.Mock_error_for_notification_templates_testing", new Object[]{}));

    // The test notification needs a real project, so it is read from the given issue, and the test
    // user takes the importer's place.
    Entity project = AssociationSemantics.getToOne(issue, "project");
    if (EntityOperations.equals(project, null)) {
      throw new IllegalArgumentException("Test project is undefined");
    }

    return createData(user, throwable, project, message);
  }

  @Override
  public Set<String> getAvailableVariables() {
    // Calling createData with all nulls gives the same keys as a real call, so the list of
    // variables follows any key added there.
    return createData(null, null, null, null).getRootMap().keySet();
  }
}
