/*
 * Checks and previews notification template text for an entity using FreeMarker. verifyContent
 * only compiles the text under a fixed id, rejects null, empty or whitespace-only text, and lets
 * any parse error propagate. render compiles the text under a prefixed id and renders it with the
 * data's root map. It returns either the output or an error message, with the prefixed id replaced
 * by the caller's id. Rendering runs inside a transient session, and render finishes that session
 * itself only when no session was current on entry.
 */
package jetbrains.youtrack.notifications.ui;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.ContextualCompressingTemplateRenderer;
import jetbrains.youtrack.notifications.controller.ProjectBasedNotificationFreemarkerConfiguration;
import jetbrains.youtrack.notifications.main.NotificationData;

public class NotificationTemplatePreviewRenderer {

  private static final String TEST_TEMPLATE_ID = "test_template.ftl";
  private static final String TEST_TEMPLATE_PREFIX = "test_template_";

  private ContextualCompressingTemplateRenderer renderer = new ContextualCompressingTemplateRenderer();

  public void verifyContent(Entity project, String content) throws IOException, IllegalArgumentException {
    // Example: "   " passes the first check with length 3 but trims to "" and fails the second, so
    // whitespace-only text is rejected.
    if (isNotEmpty(content) && isNotEmpty(content == null ? null : content.trim())) {
      createTemplate(project, TEST_TEMPLATE_ID, content);
    } else {
      throw new IllegalArgumentException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationRendererController.Can_t_load_empty_template"));
    }
  }

  public String render(Entity project, String id, String content, NotificationData data) {
    // Example: id "issue.ftl" is compiled as "test_template_issue.ftl"; the replace before the
    // final return maps it back in error messages.
    String testId = TEST_TEMPLATE_PREFIX + id;
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession();
    // stays true when rendering succeeds or throws, so the session is aborted then
    boolean wasException = true;
    String errorMessage;
    try {
      try {
        Template testTemplate = createTemplate(project, testId, content);
        return renderer.render(testTemplate, data.getRootMap());
      } catch (IOException ioe) {
        errorMessage = ioe.getMessage();
      } catch (TemplateException te) {
        String instruction = te.getFTLInstructionStack();
        if (isNotEmpty(instruction)) {
          StringBuilder sb = new StringBuilder(te.getMessage());
          sb.append("<br/>");
          // Newlines in the FTL instruction stack become <br/>, so the trace appears as separate
          // lines when the message is shown as HTML.
          sb.append(instruction.replace("\n", "<br/>"));
          errorMessage = sb.toString();
        } else {
          errorMessage = te.getMessage();
        }
      }
      // Reached only after a caught IOException or TemplateException, so only these paths commit
      // the session.
      wasException = false;
    } finally {
      if (ownsSession && transientSession.isOpened()) {
        if (wasException) {
          transientSession.abort();
        } else {
          transientSession.commit();
        }
      }
    }
    return errorMessage.replace(testId, id);
  }

  private Template createTemplate(Entity project, String id, String content) throws IOException {
    return new ProjectBasedNotificationFreemarkerConfiguration(project, id, content).getTemplate(id);
  }

  public static boolean isNotEmpty(final String value) {
    return value != null && value.length() > 0;
  }
}
