/*
 * Treats an edited comment like a posted one. It inherits the comment-post rule type, header,
 * renderer and recipient checks, and differs only in marking the template data as an edit and in
 * its job header.
 */
package jetbrains.youtrack.notifications.jobs;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.notifications.model.FreemarkerCommentBasedData;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;

public class CommentEditedCustomNotificationAnalyzerJob extends CommentPostedCustomNotificationAnalyzerJob {
  private static final String JOB_HEADER = "ED_CM";

  public CommentEditedCustomNotificationAnalyzerJob(Entity comment) {
    super(comment);
  }

  @Override
  protected NotificationTemplateData createSpecificTemplateData() {
    return new FreemarkerCommentBasedData(comment, true);
  }

  @Override
  public String getJobHeader() {
    return JOB_HEADER;
  }
}
