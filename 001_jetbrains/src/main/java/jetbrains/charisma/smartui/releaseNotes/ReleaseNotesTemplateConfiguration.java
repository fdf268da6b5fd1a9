/*
 * Sets FreeMarker to load templates from the classpath folder /templates through this class, under
 * the given display name.
 */
package jetbrains.charisma.smartui.releaseNotes;

import jetbrains.youtrack.notifications.controller.FreemarkerConfiguration;

public class ReleaseNotesTemplateConfiguration extends FreemarkerConfiguration {
  private static final String TEMPLATE_FOLDER = "/templates";

  public ReleaseNotesTemplateConfiguration(String displayName) {
    super(displayName);
    setClassForTemplateLoading(getClass(), TEMPLATE_FOLDER);
  }
}
