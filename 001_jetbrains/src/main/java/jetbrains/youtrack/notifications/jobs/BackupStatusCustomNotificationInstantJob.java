/*
 * Builds an instant notification that reports a backup outcome from one user entity to another. It
 * passes the given throwable to the template and picks the backup-status header, the renderer bean
 * and the suffix. The sending flow itself comes from the NotificationInstantJob base class, and
 * these overrides supply only the parts that differ for backups.
 */
package jetbrains.youtrack.notifications.jobs;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerData;

public class BackupStatusCustomNotificationInstantJob extends NotificationInstantJob {
  private static final String BACKUP_STATUS_SUFFIX = "b";
  private Throwable throwable;

  public BackupStatusCustomNotificationInstantJob(Entity from, Entity to, Throwable t) {
    super(from, to);
    this.throwable = t;
  }

  @Override
  protected void extendTemplateData(FreemarkerData data) {
    // The throwable is exposed to the template under the key "exception". The constructor does not
    // check it, so it holds whatever the caller passed.
    data.set("exception", throwable);
  }

  @Override
  public final CharismaNotificationHeader getHeader(Entity user) {
    return CharismaNotificationHeader.BACKUP_STATUS;
  }

  @Override
  public NotificationTemplateRenderer getRenderer(Entity recepient) {
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("backupStatusRenderer");
  }

  @Override
  protected String getSuffix() {
    return BACKUP_STATUS_SUFFIX;
  }
}
