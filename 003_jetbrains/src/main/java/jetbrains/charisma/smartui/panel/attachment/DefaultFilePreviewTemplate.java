/*
 * Fallback attachment preview: it reports that no preview exists and returns the classpath URI of
 * a generic document icon as the thumbnail for any file.
 */
package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;

import webr.framework.url.UrlUtil;

public class DefaultFilePreviewTemplate extends AttachmentPreviewTemplate {
  public boolean hasPreview() {
    return false;
  }

  public String getThumbnail(Entity file) {
    return UrlUtil.getClasspathResourceUri("smartui/img/default-document-icon.png", true);
  }
}
