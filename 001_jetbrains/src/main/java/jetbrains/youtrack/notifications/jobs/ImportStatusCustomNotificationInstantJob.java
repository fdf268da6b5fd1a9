/*
 * Builds an instant notification about an import. It carries the error, the target project and a
 * progress message into the template, and selects the import-status header, the renderer bean and
 * the suffix.
 */
package jetbrains.youtrack.notifications.jobs;

import jetbrains.youtrack.notifications.sending.CharismaNotificationHeader;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.model.FreemarkerData;

public class ImportStatusCustomNotificationInstantJob extends NotificationInstantJob {
  private static final String IMPORT_STATUS_SUFFIX = "i";
  private Throwable exception;
  private Entity project;
  private String message;

  public ImportStatusCustomNotificationInstantJob(Entity from, Entity to, Throwable t, String project, String progress) {
    super(from, to);
    this.exception = t;
    // The project string is looked up once, at construction, as the first Project whose shortName
    // equals it. The template therefore receives an entity rather than the name.
    this.project = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "Project", new PropertyEqual("shortName", project)));
    this.message = progress;
  }

  @Override
  protected void extendTemplateData(FreemarkerData data) {
    data.set("exception", exception);
    data.set("project", project);
    // The progress text given to the constructor reaches the template under the key "message", not
    // "progress".
    data.set("message", message);
  }

  @Override
  public final CharismaNotificationHeader getHeader(Entity user) {
    return CharismaNotificationHeader.IMPORT_STATUS;
  }

  @Override
  public final NotificationTemplateRenderer getRenderer(Entity recepient) {
    return (FreemarkerTemplateRenderer) ServiceLocator.getBean("importStatusRenderer");
  }

  @Override
  protected String getSuffix() {
    return IMPORT_STATUS_SUFFIX;
  }
}
