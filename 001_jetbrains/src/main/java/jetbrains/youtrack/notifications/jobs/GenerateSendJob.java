/*
 * Declares the four per-recipient operations needed to build a send job: choosing the renderer,
 * choosing the header, filtering the recipient, and building the template data for a recipient and
 * a matching rule.
 */
package jetbrains.youtrack.notifications.jobs;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

public interface GenerateSendJob {

  NotificationTemplateRenderer getRenderer(Entity recepient);

  NotificationTemplateData createTemplateData(Entity recepient, Entity rule);

  CharismaNotificationHeader getHeader(Entity recepient);

  boolean shouldNotify(Entity recepient);
}
