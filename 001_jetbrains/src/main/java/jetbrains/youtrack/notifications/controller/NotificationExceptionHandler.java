/*
 * FreeMarker exception handler that writes a short marker into the output instead of aborting the
 * render.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;

import jetbrains.exodus.database.exceptions.EntityRemovedException;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;

public class NotificationExceptionHandler implements TemplateExceptionHandler {
  public NotificationExceptionHandler() {
    super();
  }

  public void handleTemplateException(TemplateException exception, Environment environment, Writer writer) throws TemplateException {
    try {
      Throwable cause = exception.getCause();
      // Only a direct cause of either entity-removed type counts as removed. Any other failure,
      // including one with no cause, prints "[error]", and rendering continues after the marker.
      boolean removed = cause != null && (cause instanceof EntityRemovedInDatabaseException || cause instanceof EntityRemovedException);
      writer.append(removed ? "[removed]" : "[error]");
    } catch (IOException e) {
      // A writer failure is rethrown unchecked, because the handler can only declare
      // TemplateException.
      throw new RuntimeException(e);
    }
  }
}
